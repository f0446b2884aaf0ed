/*
 * Writes an EntityRelationDefinition as one JSON object using the field names that
 * EntityRelationDefinitionDeserializer reads. The base serializer then adds its own fields into
 * the same object.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;
import de.sysaria.minf.registry.model.serialization.base.BaseDefinitionSerializer;

import java.io.IOException;

/**
 * Serializes an {@link EntityRelationDefinition} entity relation type
 * definition instance into a JSON representation.
 */
public class EntityRelationDefinitionSerializer extends BaseDefinitionSerializer<EntityRelationDefinition> {
	private static final long serialVersionUID = 8251674551728567764L;

	public EntityRelationDefinitionSerializer() {
		this(null);
	}

	public EntityRelationDefinitionSerializer(Class<EntityRelationDefinition> clazz) {
		super(clazz);
	}

	@Override
	public void serialize(EntityRelationDefinition relDef, JsonGenerator gen, SerializerProvider provider)
			throws IOException {
		gen.writeStartObject();

		gen.writeStringField("relation", relDef.getName());
		gen.writeStringField("source", relDef.getSource());
		gen.writeStringField("target", relDef.getTarget());
		// Strict is always written, even when false, so the reader never falls back to its own
		// default for it.
		gen.writeBooleanField("strict", relDef.isStrict());
		// This call sits inside the open object so the inherited fields become part of it.
		super.serialize(relDef, gen, provider);

		gen.writeEndObject();
	}
}
