/*
 * Turns a JSON node into a VocabularyDefinition by filling in the base deserializer's
 * createDefinition hook, which takes the definition's name from the "vocabulary" text field.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.serialization.base.BaseDefinitionDeserializer;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

public class VocabularyDefinitionDeserializer extends BaseDefinitionDeserializer<VocabularyDefinition> {
	private static final long serialVersionUID = 6300998603619764134L;

	public VocabularyDefinitionDeserializer() {
		this(null);
	}

	public VocabularyDefinitionDeserializer(Class<?> c) {
		super(c);
	}

	@Override
	protected VocabularyDefinition createDefinition(JsonNode node) {
		VocabularyDefinition def = new VocabularyDefinition();
		// The node must hold a vocabulary field: without it get returns null and the asText call
		// throws.
		def.setName(node.get("vocabulary").asText());
		return def;
	}
}
