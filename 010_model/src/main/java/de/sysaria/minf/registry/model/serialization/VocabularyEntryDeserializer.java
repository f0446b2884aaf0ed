/*
 * Turns JSON into a VocabularyEntry. createObject takes the vocabulary name from "_vocabulary",
 * and getDefinition finds its current definition through the injected loader. After the base
 * deserializer has built the properties, finalizeObject copies selected ones into the entry's key,
 * primary value, variants and references, and reads score from the JSON.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.loaders.VocabularyDefinitionLoader;
import de.sysaria.minf.registry.model.vocabulary.Reference;
import de.sysaria.minf.registry.model.vocabulary.ValueVariant;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Deserializer for {@link VocabularyEntry}
 */
public class VocabularyEntryDeserializer extends BasePropertyListDeserializer<VocabularyEntry, VocabularyDefinition> {

	private static final long serialVersionUID = -528374543878482810L;
	private static final String VOCABULARY_FIELD = "_vocabulary";

	@Autowired
	private VocabularyDefinitionLoader vocabularyDefinitionLoader;

	/**
	 * Empty constructor needed
	 */
	public VocabularyEntryDeserializer() {
		this(null);
	}

	public VocabularyEntryDeserializer(Class<?> c) {
		super(c);
	}

	@Override
	protected VocabularyEntry createObject(JsonNode node) {
		VocabularyEntry vocabulary = new VocabularyEntry();
		if (node.has(VOCABULARY_FIELD)) {
			vocabulary.setDefinitionName(node.get(VOCABULARY_FIELD).asText());
		}
		return vocabulary;
	}

	@Override
	protected VocabularyDefinition getDefinition(VocabularyEntry obj) {
		return vocabularyDefinitionLoader.findCurrentByName(obj.getDefinitionName());
	}

	@Override
	protected void finalizeObject(VocabularyEntry obj, JsonNode node) {
		// Reads from the properties the base built, so this only works after setProperties. A
		// "primaryValue" property wins over "value".
		obj.setKey(getAsTextOrNull(obj, "key"));
		String primaryValue = getAsTextOrNull(obj, "primaryValue");
		if (primaryValue == null) {
			primaryValue = getAsTextOrNull(obj, "value");
		}
		// Jackson's asDouble yields 0.0 for text that is not numeric.
		if (node.has("score")) {
			obj.setScore(node.get("score").asDouble());
		}
		// This is set before the localized values are scanned, so a localized value becomes
		// primary only when neither "primaryValue" nor "value" supplied one.
		obj.setPrimaryValue(primaryValue);
		Property p = obj.get("localizedValue");
		// There is one nested PropertyList per localized object. For example,
		// [{"lang":"de","value":"Haus"},{"lang":"en","value":"house"}] with no primary value gives
		// primary "Haus" and two variants.
		if (p != null && p.getProperties() != null) {
			p.getProperties().stream().forEach(prop -> {
				String locale = getAsTextOrNull(prop, "lang");
				String value = getAsTextOrNull(prop, "value");
				if (obj.getPrimaryValue() == null && value != null) {
					obj.setPrimaryValue(value);
				}
				if (value != null) {
					if (obj.getVariants() == null) {
						obj.setVariants(new ArrayList<>());
					}
					ValueVariant variant = new ValueVariant();
					variant.setLang(locale);
					variant.setValue(value);
					obj.getVariants().add(variant);
				}
			});
		}
		p = obj.get("reference");
		if (p != null && p.getProperties() != null) {
			p.getProperties().stream().forEach(prop -> {
				String namespace = getAsTextOrNull(prop, "namespace");
				String value = getAsTextOrNull(prop, "value");
				// Entries without a value are dropped; a missing namespace stays null.
				if (value != null) {
					if (obj.getReferences() == null) {
						obj.setReferences(new ArrayList<>());
					}
					Reference ref = new Reference();
					ref.setNamespace(namespace);
					ref.setValue(value);
					obj.getReferences().add(ref);
				}
			});
		}
	}

	/**
	 * Returns null when the property is absent or has no value, as with a property built from a
	 * nested object.
	 */
	private String getAsTextOrNull(PropertyList list, String property) {
		Property p = list.get(property);
		if (p != null && p.getValue() != null) {
			return p.getValue().asText();
		}
		return null;
	}
}
