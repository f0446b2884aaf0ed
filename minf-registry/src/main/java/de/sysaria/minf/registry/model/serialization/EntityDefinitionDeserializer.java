/*
 * Turns the JSON form of an entity type definition into an EntityDefinition by overriding the
 * createDefinition hook of BaseDefinitionDeserializer. The hook reads the name, three flags and an
 * optional map of presentation settings from the parsed node into a new object.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.serialization.base.BaseDefinitionDeserializer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * De-serializes the JSON representation of an {@link EntityDefinition} entity
 * type definition instance.
 */
public class EntityDefinitionDeserializer extends BaseDefinitionDeserializer<EntityDefinition> {
	private static final long serialVersionUID = 5519790693725478035L;

	public EntityDefinitionDeserializer() {
		this(null);
	}

	public EntityDefinitionDeserializer(Class<?> clazz) {
		super(clazz);
	}

	@Override
	protected EntityDefinition createDefinition(JsonNode node) {
		EntityDefinition def = new EntityDefinition();
		// The "entity" field is required here, since its text becomes the definition name.
		def.setName(node.get("entity").asText());
		// Absent flags take fixed defaults: primary and compositing become false, localCreation
		// becomes true, so {"entity":"Book"} yields false, false, true.
		def.setPrimary(node.has("primary") && node.get("primary").asBoolean());
		def.setCompositing(node.has("compositing") && node.get("compositing").asBoolean());
		def.setLocalCreation(!node.has("localCreation") || node.get("localCreation").asBoolean());
		if (node.has("presentation")) {
			// A presentation value that is not a JSON object is ignored and leaves the
			// presentation properties unset.
			if (node.get("presentation").isObject()) {
				def.setPresentationProperties(new HashMap<>());
				Iterator<Map.Entry<String, JsonNode>> fieldIterator = node.get("presentation").fields();
				while (fieldIterator.hasNext()) {
					Map.Entry<String, JsonNode> presentationProperty = fieldIterator.next();
					// Only non-null scalar values are copied, as text, so {"order":3,"x":{}} keeps
					// just "order" as "3".
					if (presentationProperty.getValue().isValueNode() && !presentationProperty.getValue().isNull()) {
						def.getPresentationProperties().put(presentationProperty.getKey(), presentationProperty.getValue().asText());
					}
				}
			}
		}
		return def;
	}
}
