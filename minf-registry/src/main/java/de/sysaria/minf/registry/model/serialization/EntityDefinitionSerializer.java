/*
 * Writes an EntityDefinition as one JSON object using the same field names that
 * EntityDefinitionDeserializer reads. The entity-specific fields come first, then the inherited
 * serializer adds its own fields into the same object before it is closed.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.serialization.base.BaseDefinitionSerializer;

import java.io.IOException;
import java.util.Map;

/**
 * Serializes an {@link EntityDefinition} entity type definition instance into a
 * JSON representation.
 */
public class EntityDefinitionSerializer extends BaseDefinitionSerializer<EntityDefinition> {
	private static final long serialVersionUID = -4479783538703957404L;

	public EntityDefinitionSerializer() {
		this(null);
	}

	public EntityDefinitionSerializer(Class<EntityDefinition> clazz) {
		super(clazz);
	}

	@Override
	public void serialize(EntityDefinition value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject();

		gen.writeStringField("entity", value.getName());
		writeTrueField("primary", value.isPrimary(), gen);
		writeTrueField("compositing", value.isCompositing(), gen);
		writeFalseField("localCreation", value.isLocalCreation(), gen);
		// The presentation object is left out when the map is null or empty, so an empty map does
		// not come back as an empty object.
		if (value.getPresentationProperties() != null && !value.getPresentationProperties().isEmpty()) {
			gen.writeObjectFieldStart("presentation");
			for (Map.Entry<String, String> e : value.getPresentationProperties().entrySet()) {
				writeStringField(e.getKey(), e.getValue(), gen);
			}
			gen.writeEndObject();
		}
		// This must run after the start and before the end of the object so that the base fields
		// land inside it.
		super.serialize(value, gen, provider);

		gen.writeEndObject();
	}
}
