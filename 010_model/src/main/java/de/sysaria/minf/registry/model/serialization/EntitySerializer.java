/*
 * Jackson serializer type for Entity whose serialize method writes no tokens to the generator.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.sysaria.minf.registry.model.entity.Entity;

import java.io.IOException;

/**
 * Serialize {@link Entity}
 */
public class EntitySerializer extends StdSerializer<Entity> {

	private static final long serialVersionUID = -6917667738353884153L;

	/**
	 * No-argument constructor so Jackson can instantiate the serializer; the handled type passed
	 * to StdSerializer is null.
	 */
	public EntitySerializer() {
		this(null);
	}

	public EntitySerializer(Class<Entity> t) {
		super(t);
	}

	@Override
	public void serialize(Entity value, JsonGenerator gen, SerializerProvider provider) throws IOException {
	}
}
