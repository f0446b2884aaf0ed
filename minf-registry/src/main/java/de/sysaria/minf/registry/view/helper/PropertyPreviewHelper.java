package de.sysaria.minf.registry.view.helper;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.entity.PreviewProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Extracts the preview properties of entities and vocabulary entries and makes display strings of
 * them.
 */
public class PropertyPreviewHelper {

	private static final PropertyPreviewHelper instance = new PropertyPreviewHelper();

	public static PropertyPreviewHelper get() {
		return instance;
	}

	/**
	 * One preview property per definition that has text values, in the order of the definitions.
	 * The definitions may be null, as those of a loaded entity are not persisted: then nothing is
	 * extracted.
	 */
	public List<PreviewProperty> extractSubproperties(List<PropertyDefinition> previewDefinitions, List<Property> properties) {
		List<PreviewProperty> previewProperties = new ArrayList<>();
		if (previewDefinitions == null) {
			return previewProperties;
		}
		PropertyList pl = new PropertyList(previewDefinitions);
		pl.setProperties(properties);
		for (PropertyDefinition pd : previewDefinitions) {
			List<TextPropertyValue> values = pl.get(pd).stream()
					.flatMap(p -> p.valuesAsList().stream())
					.filter(v -> v != null && v.asText() != null && !v.asText().isBlank())
					.map(v -> new TextPropertyValue(v.asText(), v.getLang()))
					.collect(Collectors.toList());
			if (!values.isEmpty()) {
				previewProperties.add(new PreviewProperty(pd.getName(), pd.getMessageCode(), values));
			}
		}
		return previewProperties;
	}

	/**
	 * The values of each preview property joined by ", ", the properties joined by " | ". Where
	 * values carry the locale's language (two or three letters), only those are taken. Without any
	 * value the default text is returned. E.g. name [Bamberg@de, Babenberg@en] and type [city]
	 * give "Bamberg | city" in German.
	 */
	public String getDisplayString(List<PreviewProperty> previewProperties, String defaultText, Locale locale) {
		if (previewProperties == null || previewProperties.isEmpty()) {
			return defaultText;
		}
		List<String> texts = new ArrayList<>();
		for (PreviewProperty pp : previewProperties) {
			List<TextPropertyValue> localized = pp.getValues().stream().filter(v -> v.getLang() != null
					&& (v.getLang().equalsIgnoreCase(locale.getLanguage()) || v.getLang().equalsIgnoreCase(locale.getISO3Language())))
					.toList();
			texts.add((localized.isEmpty() ? pp.getValues() : localized).stream().map(TextPropertyValue::getValue)
					.collect(Collectors.joining(", ")));
		}
		return String.join(" | ", texts);
	}
}
