/*
 * Checks that PropertyPreviewHelper chooses preview subproperties in the order of the given
 * definitions and leaves out those that are blank or missing. It also checks that their values are
 * joined into a display string that picks the value matching the locale's language.
 */
package de.sysaria.minf.registry.view.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.entity.PreviewProperty;

import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class PropertyPreviewHelperTest {

	private static PropertyDefinition definition(String name) {
		SimplePropertyDefinition pd = new SimplePropertyDefinition();
		pd.setName(name);
		pd.setIdentifier("place." + name);
		return pd;
	}

	private static Property property(String label, PropertyValue value) {
		Property p = new PropertyImpl();
		p.setLabel(label);
		p.setValue(value);
		return p;
	}

	@Test
	void displayStringFromPreviewProperties() {
		List<Property> properties = List.of(
				property("name", new PropertyValueList(List.of(new TextPropertyValue("Bamberg", "deu"),
						new TextPropertyValue("Babenberg", "en")))),
				property("type", new TextPropertyValue("city")),
				property("note", new TextPropertyValue(" ")));

		List<PreviewProperty> preview = PropertyPreviewHelper.get().extractSubproperties(
				List.of(definition("type"), definition("name"), definition("note"), definition("area")), properties);

		// The order follows the definitions, not the properties. Note is dropped for its blank
		// value, and area is dropped because no property carries it.
		assertEquals(List.of("type", "name"), preview.stream().map(PreviewProperty::getLabel).toList());
		// German matches the three-letter "deu" tag, so only that value of the list is kept; the
		// parts are joined with " | ".
		assertEquals("city | Bamberg", PropertyPreviewHelper.get().getDisplayString(preview, "e1", Locale.GERMAN));
		assertEquals("city | Babenberg", PropertyPreviewHelper.get().getDisplayString(preview, "e1", Locale.ENGLISH));
		// French matches neither tag, so every value of the list is shown, joined with ", ".
		assertEquals("city | Bamberg, Babenberg", PropertyPreviewHelper.get().getDisplayString(preview, "e1", Locale.FRENCH));
		// With no preview properties, the given fallback id is returned.
		assertEquals("e1", PropertyPreviewHelper.get().getDisplayString(List.of(), "e1", Locale.GERMAN));
		// Null definitions give an empty list, not an exception.
		assertEquals(List.of(), PropertyPreviewHelper.get().extractSubproperties(null, properties));
	}
}
