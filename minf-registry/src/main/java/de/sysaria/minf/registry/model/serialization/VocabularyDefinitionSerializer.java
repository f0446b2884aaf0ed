/*
 * Writes a VocabularyDefinition as one JSON object: it opens the object, stores the name under
 * "vocabulary" (the key the matching deserializer reads back), lets the base serializer write its
 * output, then closes the object.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.sysaria.minf.registry.model.serialization.base.BaseDefinitionSerializer;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

import java.io.IOException;

public class VocabularyDefinitionSerializer extends BaseDefinitionSerializer<VocabularyDefinition> {
	private static final long serialVersionUID = -4479783538703957404L;

	public VocabularyDefinitionSerializer() {
		this(null);
	}
	public VocabularyDefinitionSerializer(Class<VocabularyDefinition> c) {
		super(c);
	}

	@Override
	public void serialize(VocabularyDefinition value, JsonGenerator gen, SerializerProvider provider) throws IOException {
		gen.writeStartObject();
		gen.writeStringField("vocabulary", value.getName());
		// This call sits between the start and end markers, so whatever the base serializer writes
		// becomes further fields of this same object.
		super.serialize(value, gen, provider);
		gen.writeEndObject();
	}
}
