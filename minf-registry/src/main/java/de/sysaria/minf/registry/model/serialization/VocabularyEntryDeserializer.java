/*
 * Rebuilds a VocabularyEntry from JSON. The shared fields come from BaseDefinedObjectDeserializer,
 * then the entry's own keys, score and primary value, then lists of language variants and external
 * references. Several fields accept an alternative key so that differing JSON shapes still fill
 * the same properties.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.serialization.base.BaseDefinedObjectDeserializer;
import de.sysaria.minf.registry.model.vocabulary.Reference;
import de.sysaria.minf.registry.model.vocabulary.ValueVariant;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.io.IOException;
import java.util.ArrayList;

/**
 * De-serializes the JSON representation of an {@link VocabularyEntry}
 * vocabulary entry instance.
 */
public class VocabularyEntryDeserializer extends BaseDefinedObjectDeserializer<VocabularyEntry> {
	private static final long serialVersionUID = 8569519476476601677L;

	public VocabularyEntryDeserializer() {
		super(null);
	}

	public VocabularyEntryDeserializer(Class<?> clazz) {
		super(clazz);
	}

	@Override
	public VocabularyEntry deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
		JsonNode node = p.getCodec().readTree(p);
		VocabularyEntry ve = new VocabularyEntry();
		super.deserialize(ve, node);

		// Ensure definition name is set
		if (ve.getDefinitionName() == null && node.has("_vocabulary")) {
			// The vocabulary name is used only when the base step left the definition name unset,
			// and "_vocabulary" takes precedence over "vocabulary".
			ve.setDefinitionName(getTextValueIfExists("_vocabulary", node));
		}
		// Ensure definition name is set (alternative)
		if (ve.getDefinitionName() == null && node.has("vocabulary")) {
			ve.setDefinitionName(getTextValueIfExists("vocabulary", node));
		}
		ve.setKey(getTextValueIfExists("key", node));
		ve.setInvertsKey(getTextValueIfExists("invertsKey", node));
		ve.setScore(getDoubleValue("score", node));
		ve.setPrimaryValue(getTextValueIfExists("primaryValue", node));
		// "primaryValue" wins when both keys are present, and "value" is consulted only when
		// "primaryValue" gave no text.
		if (ve.getPrimaryValue() == null) {
			// Handle the case where the JSON contains the primary value as "value"
			ve.setPrimaryValue(getTextValueIfExists("value", node));
		}
		deserializeVariants(ve, node);
		deserializeReferences(ve, node);

		return ve;
	}

	protected void deserializeVariants(VocabularyEntry obj, JsonNode node) {
		if (node.has("variants")) {
			obj.setVariants(new ArrayList<>());
			for (JsonNode variantNode : node.get("variants")) {
				if (variantNode.has("@value")) {
					ValueVariant variant = new ValueVariant();
					variant.setValue(variantNode.get("@value").asText());
					variant.setLang(getTextValueIfExists("@lang", variantNode));
					obj.getVariants().add(variant);
				}
			}
		}
	}

	protected void deserializeReferences(VocabularyEntry obj, JsonNode node) {
		if (node.has("references")) {
			obj.setReferences(new ArrayList<>());
			for (JsonNode referenceNode : node.get("references")) {
				if (referenceNode.has("@value")) {
					Reference reference = new Reference();
					reference.setValue(referenceNode.get("@value").asText());
					reference.setNamespace(getTextValueIfExists("@namespace", referenceNode));
					obj.getReferences().add(reference);
				}
			}
		}
	}
}
