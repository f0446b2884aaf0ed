/*
 * Supplies the EntityDefinition creation step for the shared definition deserializer, naming the
 * new definition after the JSON's "entity" field.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.definition.EntityDefinition;

/**
 * Deserializer for {@link EntityDefinition}
 */
public class EntityDefinitionDeserializer extends BaseDefinitionDeserializer<EntityDefinition> {

	private static final long serialVersionUID = 5519790693725478035L;

	/**
	 * Empty constructor needed
	 */
	public EntityDefinitionDeserializer() {
		this(null);
	}

	public EntityDefinitionDeserializer(Class<?> c) {
		super(c);
	}

	@Override
	protected EntityDefinition createDefinition(JsonNode node) {
		EntityDefinition def = new EntityDefinition();
		// The "entity" field is required: Jackson's get returns null for a missing field, and
		// asText would then throw a NullPointerException.
		def.setName(node.get("entity").asText());
		return def;
	}
}
