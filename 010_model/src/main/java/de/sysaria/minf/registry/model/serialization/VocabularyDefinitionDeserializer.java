/*
 * Supplies the VocabularyDefinition creation step for the shared definition deserializer, naming
 * the new definition after the JSON's "vocabulary" field.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

/**
 * Deserializer for {@link VocabularyDefinition}
 */
public class VocabularyDefinitionDeserializer extends BaseDefinitionDeserializer<VocabularyDefinition> {

	private static final long serialVersionUID = 6300998603619764134L;

	/**
	 * Empty constructor needed
	 */
	public VocabularyDefinitionDeserializer() {
		this(null);
	}

	public VocabularyDefinitionDeserializer(Class<?> c) {
		super(c);
	}

	@Override
	protected VocabularyDefinition createDefinition(JsonNode node) {
		VocabularyDefinition def = new VocabularyDefinition();
		// The "vocabulary" field is required: a missing field makes get return null and asText
		// throw a NullPointerException.
		def.setName(node.get("vocabulary").asText());
		return def;
	}
}
