/*
 * Rebuilds an Entity from JSON by reading the whole value as a tree, letting
 * BaseDefinedObjectDeserializer fill the shared fields, then adding the entity's own identifiers.
 * The external identifier may appear under several alternative keys.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.RegistryConstants;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.serialization.base.BaseDefinedObjectDeserializer;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * De-serializes the JSON representation of an {@link Entity} entity instance.
 */
public class EntityDeserializer extends BaseDefinedObjectDeserializer<Entity> {
	private static final Logger log = LoggerFactory.getLogger(EntityDeserializer.class);
	private static final long serialVersionUID = 5519790693725478035L;

	public EntityDeserializer() {
		this(null);
	}

	public EntityDeserializer(Class<?> clazz) {
		super(clazz);
	}

	@Override
	public Entity deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
		JsonNode node = p.getCodec().readTree(p);
		Entity entity = new Entity();
		super.deserialize(entity, node);

		entity.setEntityId(getTextValueIfExists("entityId", node));
		entity.setNextVersionUniqueId(getTextValueIfExists("next_version", node));
		// The alternative keys are tried in the order of the constant, and the first one present
		// wins; later ones are ignored even if they are also present.
		for (String idVariant : RegistryConstants.SERIALIZATION_EXTERNAL_IDENTIFIER_VARIANTS) {
			if (node.has(idVariant)) {
				entity.setExternalIdentifier(node.get(idVariant).asText());
				break;
			}
		}
		return entity;
	}
}
