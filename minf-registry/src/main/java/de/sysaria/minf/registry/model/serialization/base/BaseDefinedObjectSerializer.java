/*
 * Writes the property tree of a defined object as JSON through a Jackson generator, for subclasses
 * to call from their own serialize method. serializeProperties walks the properties and recurses
 * through serializePropertyList into nested property lists. It passes value properties to
 * writeValue, which wraps multilingual or vocabulary values in an object and leaves the scalar
 * itself to writePrimitive. Vocabulary definitions get their entry keys loaded lazily from the
 * repositories, and entity references are collected into the caller's entityMap as a side effect.
 * baseUrl has to be set before any vocabulary reference is written.
 */
package de.sysaria.minf.registry.model.serialization.base;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.sysaria.minf.auth.config.BaseUrl;
import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.DoublePropertyValue;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.repository.VocabularyEntryRepository;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseDefinedObjectSerializer extends StdSerializer<Identifiable> {

	private static final long serialVersionUID = 6675776490528047961L;

	/**
	 * Both repositories are used only by preparePropertyDefinition to load entry keys.
	 */
	@Autowired
	private VocabularyEntryRepository vocabularyEntryRepository;

	@Autowired
	private EntityRepository entityRepository;

	protected BaseUrl baseUrl;

	/**
	 * Passes a null handled type on to StdSerializer.
	 */
	public BaseDefinedObjectSerializer() {
		this(null);
	}

	public BaseDefinedObjectSerializer(Class<Identifiable> c) {
		super(c);
	}

	/**
	 * A null list writes nothing. A property with nested lists becomes a field holding one object,
	 * or an array of objects. A value property with no values is skipped entirely, so not even its
	 * field name appears.
	 */
	protected void serializeProperties(final JsonGenerator gen, final List<Property> properties,
			final Map<String, List<String>> entityMap, final String preferredLanguage)
			throws IOException, URISyntaxException {

		if (properties == null) {
			return;
		}

		for (Property p : properties) {
			if (p.getProperties() != null && !p.getProperties().isEmpty()) {
				// write complex property
				gen.writeFieldName(p.getLabel());

				// Any one of three conditions forces an array: more than one list, or a definition
				// that is multiple or multilingual. For example, two nested lists under a
				// single-valued monolingual definition still give an array, because a size of 2
				// fails the first test.
				if (p.getProperties().size() <= 1 && !p.getDefinition().isMultiple()
						&& !p.getDefinition().isMultilingual()) {
					serializePropertyList(gen, p.getProperties(), entityMap, preferredLanguage);
				} else {
					// write as array to indicate multiple values
					gen.writeStartArray();
					serializePropertyList(gen, p.getProperties(), entityMap, preferredLanguage);
					gen.writeEndArray();
				}

			} else {
				// write value property
				List<PropertyValue> propertyValues = p.valuesAsList();
				if (propertyValues.isEmpty()) {
					continue;
				}

				// This has to run before writeValue, which reads the entry keys of a vocabulary
				// definition.
				preparePropertyDefinition(p.getDefinition());

				gen.writeFieldName(p.getLabel());
				if (propertyValues.size() <= 1 && !p.getDefinition().isMultiple()
						&& !p.getDefinition().isMultilingual()) {
					writeValue(gen, p.getDefinition(), propertyValues.get(0), entityMap);
				} else {
					gen.writeStartArray();

					// With a preferred language, values tagged with another language are dropped.
					// This filtering happens only in the array branch, not for a single bare
					// value.
					if (preferredLanguage != null) {
						// retrieve value for preferred language
						writeValuesWithLanguageFilter(gen, entityMap, p, preferredLanguage);
					} else {
						// write all values
						writeValues(gen, entityMap, p);
					}

					gen.writeEndArray();
				}
			}
		}
	}

	private void writeValues(final JsonGenerator gen, final Map<String, List<String>> entityMap, final Property p)
			throws IOException, URISyntaxException {
		for (PropertyValue v : p.getValue().valuesAsList()) {
			writeValue(gen, p.getDefinition(), v, entityMap);
		}
	}

	/**
	 * Writes every value whose language equals preferredLanguage, plus every untagged or
	 * blank-tagged value. With values en, de and untagged and preference de, the de and untagged
	 * values are written. With only en and fr, the first value, en, is written so the array is
	 * never empty.
	 */
	private void writeValuesWithLanguageFilter(final JsonGenerator gen, final Map<String, List<String>> entityMap,
			final Property p, final String preferredLanguage) throws IOException, URISyntaxException {
		boolean valuesWritten = false;
		PropertyValue firstValue = null;

		for (PropertyValue v : p.getValue().valuesAsList()) {
			if (firstValue == null) {
				firstValue = v;
			}

			if (v.getLang() != null && !v.getLang().isBlank()) {
				if (v.getLang().equals(preferredLanguage)) {
					writeValue(gen, p.getDefinition(), v, entityMap);
					valuesWritten = true;
				}
			} else {
				// value with no language
				writeValue(gen, p.getDefinition(), v, entityMap);
				valuesWritten = true;
			}
		}

		if (!valuesWritten && firstValue != null) {
			// write first value if no value is available for the preferred
			// language or any language without language specification
			writeValue(gen, p.getDefinition(), firstValue, entityMap);
		}
	}

	/**
	 * Entry keys are filled only while null, so each definition object hits the repository once
	 * and then keeps the result. Entity vocabularies take all entity ids, and other vocabularies
	 * take the keys of the named vocabulary.
	 */
	private void preparePropertyDefinition(final PropertyDefinition definition) {
		if (definition.isVocabulary()) {
			VocabularyPropertyDefinition vpd = definition.asVocabulary();
			if (vpd.isEntity() && vpd.getEntryKeys() == null) {
				vpd.setEntryKeys(this.entityRepository.findAllEntityIds());
			} else if (!vpd.isEntity() && vpd.getEntryKeys() == null) {
				vpd.setEntryKeys(this.vocabularyEntryRepository.findKeysByDefinition(vpd.getVocabulary()));
			}
		}
	}

	private void writeValue(final JsonGenerator gen, final PropertyDefinition pd, final PropertyValue pv,
			final Map<String, List<String>> entityMap) throws IOException, URISyntaxException {
		if (pd.isMultilingual() || pd.isVocabulary()) {
			gen.writeStartObject();

			// A vocabulary value counts as a reference only if its text is among the loaded entry
			// keys; otherwise it is written as a free @value.
			boolean referencesVocabularyEntry = false;
			// write @value or @reference field with the value
			if (pd.isVocabulary() && pd.asVocabulary().getEntryKeys().contains(pv.asText())) {
				gen.writeFieldName("@reference");
				referencesVocabularyEntry = true;
			} else {
				gen.writeFieldName("@value");
			}
			writePrimitive(gen, pd, pv);

			// write language of the value as @lang field
			if (pd.isMultilingual()) {
				gen.writeStringField("@lang", pv.getLang());
			}

			if (pd.isVocabulary()) {
				// Link data follows only for references, so readers can use entryReference to tell
				// whether @reference or @value holds the value.
				gen.writeBooleanField("entryReference", referencesVocabularyEntry);
				if (referencesVocabularyEntry) {
					writeVocabularyData(gen, pd.asVocabulary(), pv, entityMap);
				}
			}

			gen.writeEndObject();
		} else {
			writePrimitive(gen, pd, pv);
		}
	}

	private void writeVocabularyData(final JsonGenerator gen, final VocabularyPropertyDefinition pd,
			final PropertyValue pv, final Map<String, List<String>> entityMap) throws IOException, URISyntaxException {
		// Entity links are recorded under the vocabulary name in entityMap, with each URL added at
		// most once per name. Plain vocabularies write the entry URL directly as the _links string
		// rather than as an object.
		if (pd.isEntity()) {
			String linkUrl = this.baseUrl.getAbsoluteUrl("api/v1/e/%s", new String[] { pv.asText() });
			gen.writeStringField("entity", pd.getVocabulary());
			gen.writeObjectFieldStart("_links");
			gen.writeStringField("self", linkUrl);
			gen.writeEndObject();

			if (!entityMap.containsKey(pd.getVocabulary())) {
				entityMap.put(pd.getVocabulary(), new ArrayList<>());
			}
			if (!entityMap.get(pd.getVocabulary()).contains(linkUrl)) {
				entityMap.get(pd.getVocabulary()).add(linkUrl);
			}
		} else {
			gen.writeStringField("vocabulary", pd.getVocabulary());
			gen.writeStringField("_links",
					this.baseUrl.getAbsoluteUrl("api/v1/v/%s/e/%s", new String[] { pd.getVocabulary(), pv.asText() }));
		}
	}

	/**
	 * A boolean, float or int is written natively only for a simple definition of that type;
	 * numbers also need the matching value class. A FLOAT definition holding an
	 * IntegerPropertyValue therefore falls through to a string. A null value always ends in JSON
	 * null.
	 */
	private void writePrimitive(final JsonGenerator gen, final PropertyDefinition pd, final PropertyValue pv)
			throws IOException {
		if (pv != null && pd.isSimple() && pd.asSimple().getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN)) {
			gen.writeBoolean(pv.asBoolean());
		} else if (pd.isSimple() && pd.asSimple().getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.FLOAT)
				&& DoublePropertyValue.class.isInstance(pv)) {
			gen.writeNumber(DoublePropertyValue.class.cast(pv).getValue().doubleValue());
		} else if (pd.isSimple() && pd.asSimple().getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.INT)
				&& IntegerPropertyValue.class.isInstance(pv)) {
			gen.writeNumber(IntegerPropertyValue.class.cast(pv).getValue().intValue());
		} else if (pv == null) {
			gen.writeNull();
		} else {
			gen.writeString(pv.asText());
		}
	}

	/**
	 * Each property list becomes one JSON object, and the caller decides whether these objects sit
	 * inside an array.
	 */
	private void serializePropertyList(final JsonGenerator gen, final List<PropertyList> properties,
			final Map<String, List<String>> entityMap, final String preferredLanguage)
			throws IOException, URISyntaxException {
		for (PropertyList pl : properties) {
			gen.writeStartObject();
			serializeProperties(gen, pl.getProperties(), entityMap, preferredLanguage);
			gen.writeEndObject();
		}
	}

	public BaseUrl getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Unlike the repositories, this is not injected and must be set by whoever creates the
	 * serializer.
	 */
	public void setBaseUrl(final BaseUrl baseUrl) {
		this.baseUrl = baseUrl;
	}

}
