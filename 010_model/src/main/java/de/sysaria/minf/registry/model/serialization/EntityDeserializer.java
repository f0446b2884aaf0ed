/*
 * Turns JSON into an Entity. createObject reads the definition name and version from "_entity" and
 * "_entity_version", and getDefinition then looks up the current definition of that name through
 * the injected loader, so the base deserializer can map the remaining fields against it. Both
 * fields carry the underscore prefix that the base skips, so they never become properties.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.loaders.EntityDefinitionLoader;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Deserializer for {@link Entity}
 */
public class EntityDeserializer extends BasePropertyListDeserializer<Entity, EntityDefinition> {

	private static final long serialVersionUID = 5519790693725478035L;
	public static final String ENTITY_FIELD = "_entity";
	public static final String ENTITY_VERSION_FIELD = "_entity_version";

	@Autowired
	private EntityDefinitionLoader entityDefinitionLoader;

	/**
	 * Empty constructor needed
	 */
	public EntityDeserializer() {
		this(null);
	}

	public EntityDeserializer(Class<?> c) {
		super(c);
	}

	@Override
	protected Entity createObject(JsonNode node) {
		Entity entity = new Entity();
		if (node.has(ENTITY_FIELD)) {
			entity.setDefinitionName(node.get(ENTITY_FIELD).asText());
		}
		if (node.has(ENTITY_VERSION_FIELD)) {
			// Jackson's asLong gives 0 for a value that is not numeric.
			entity.setDefinitionVersion(node.get(ENTITY_VERSION_FIELD).asLong());
		}
		return entity;
	}

	@Override
	protected EntityDefinition getDefinition(Entity entity) {
		return entityDefinitionLoader.findCurrentByName(entity.getDefinitionName());
	}
}
