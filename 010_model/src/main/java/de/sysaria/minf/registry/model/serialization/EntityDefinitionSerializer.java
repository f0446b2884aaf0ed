/*
 * Jackson serializer type for EntityDefinition whose serialize method writes no tokens to the
 * generator.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.sysaria.minf.registry.model.definition.EntityDefinition;

import java.io.IOException;

/**
 * Serialize {@link EntityDefinition}
 */
public class EntityDefinitionSerializer extends StdSerializer<EntityDefinition> {

	private static final long serialVersionUID = -4479783538703957404L;

	/**
	 * No-argument constructor so Jackson can instantiate the serializer; it hands StdSerializer a
	 * null handled type.
	 */
	public EntityDefinitionSerializer() {
		this(null);
	}

	public EntityDefinitionSerializer(Class<EntityDefinition> t) {
		super(t);
	}

	@Override
	public void serialize(EntityDefinition value, JsonGenerator gen, SerializerProvider provider) throws IOException {

	}
}
