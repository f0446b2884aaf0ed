/*
 * Turns the JSON form of an entity relation type definition into an EntityRelationDefinition by
 * overriding the createDefinition hook of BaseDefinitionDeserializer. The fields relation, source
 * and target are required.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;
import de.sysaria.minf.registry.model.serialization.base.BaseDefinitionDeserializer;

/**
 * De-serializes the JSON representation of an {@link EntityRelationDefinition}
 * entity relation type definition instance.
 */
public class EntityRelationDefinitionDeserializer extends BaseDefinitionDeserializer<EntityRelationDefinition> {
	private static final long serialVersionUID = -8657062653371684908L;

	public EntityRelationDefinitionDeserializer() {
		this(null);
	}

	public EntityRelationDefinitionDeserializer(Class<?> clazz) {
		super(clazz);
	}

	@Override
	protected EntityRelationDefinition createDefinition(JsonNode node) {
		EntityRelationDefinition def = new EntityRelationDefinition();
		def.setName(node.get("relation").asText());
		def.setSource(node.get("source").asText());
		def.setTarget(node.get("target").asText());
		// Strict is set only when present, so a missing value keeps whatever
		// EntityRelationDefinition starts with.
		if (node.has("strict")) {
			def.setStrict(node.get("strict").asBoolean());
		}
		return def;
	}
}
