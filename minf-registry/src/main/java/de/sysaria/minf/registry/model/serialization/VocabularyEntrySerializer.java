/*
 * Writes a VocabularyEntry as one JSON object with keys that VocabularyEntryDeserializer reads
 * back: key, invertsKey, primaryValue, creation time, definition name and version, then
 * properties, variants and references. Properties go through the inherited serializeProperties
 * with no preferred language, while variants and references are written by the two private helpers
 * here. Any other Identifiable type produces no output.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.RegistryConstants;
import de.sysaria.minf.registry.model.serialization.base.BaseDefinedObjectSerializer;
import de.sysaria.minf.registry.model.serialization.exception.SerializationException;
import de.sysaria.minf.registry.model.vocabulary.Reference;
import de.sysaria.minf.registry.model.vocabulary.ValueVariant;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes an {@link VocabularyEntry} vocabulary entry instance into a JSON
 * representation.
 */
public class VocabularyEntrySerializer extends BaseDefinedObjectSerializer {
    private static final Logger log = LoggerFactory.getLogger(VocabularyEntrySerializer.class);
    private static final long serialVersionUID = 3863611836160188118L;

    public VocabularyEntrySerializer() {
        this(null);
    }

    public VocabularyEntrySerializer(Class<Identifiable> clazz) {
        super(clazz);
    }

    @Override
    public void serialize(Identifiable identifiable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        VocabularyEntry e;
        String preferredLanguage = null;
        // A non-VocabularyEntry argument returns before anything is written.
        if (VocabularyEntry.class.isAssignableFrom(identifiable.getClass())) {
            e = VocabularyEntry.class.cast(identifiable);
        } else {
            return;
        }
        // Unlike entities, an entry with no non-null properties may be written without
        // definitions. The check fails only when at least one property exists and the definitions
        // are missing, for example a list of [null] passes.
        if (e.getProperties() != null && e.getProperties().stream().filter(p -> p != null).count() > 0
                && (e.getPropertyDefinitions() == null || e.getPropertyDefinitions().isEmpty())) {
            String error = String.format(
                    "Vocabulary entries must be merged with vocabulary definition before serialization: %s, version: %s; aborting serialization",
                    e.getDefinitionName() == null ? "NULL" : e.getDefinitionName(), e.getDefinitionVersion());
            log.error(error);
            throw new IOException(new SerializationException(SerializationException.Direction.SERIALIZATION,
                    e.getDefinitionName(), e.getDefinitionVersion(), error));
        }

        gen.writeStartObject();

        // These three fields are written unconditionally, even when their values are null, while
        // creation is written only if present.
        gen.writeStringField("key", e.getKey());
        gen.writeStringField("invertsKey", e.getInvertsKey());
        gen.writeStringField("primaryValue", e.getPrimaryValue());
        if (e.getCreationInstant() != null) {
            gen.writeStringField("creation",
                    RegistryConstants.SERIALIZATION_DATETIME_FORMATTER.format(e.getCreationInstant()));
        }
        gen.writeStringField("definition_name", e.getDefinitionName());
        gen.writeNumberField("definition_version", e.getDefinitionVersion());
        // The map is required by the serializeProperties signature, but this serializer never
        // writes its contents, so any links collected there are dropped.
        Map<String, List<String>> entityMap = new HashMap<>();
        try {
            gen.writeObjectFieldStart("properties");
            serializeProperties(gen, e.getProperties(), entityMap, preferredLanguage);
            gen.writeEndObject();
            serializeVariants(gen, e.getVariants());
            serializeReferences(gen, e.getReferences());
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }

        gen.writeEndObject();
    }

    private void serializeVariants(JsonGenerator gen, List<ValueVariant> variants) throws IOException {
        if (variants == null) {
            return;
        }
        gen.writeArrayFieldStart("variants");
        for (ValueVariant variant : variants) {
            gen.writeStartObject();
            gen.writeStringField("@value", variant.getValue());
            gen.writeStringField("@lang", variant.getLang());
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }

    private void serializeReferences(JsonGenerator gen, List<Reference> references) throws IOException {
        if (references == null) {
            return;
        }
        gen.writeArrayFieldStart("references");
        for (Reference reference : references) {
            gen.writeStartObject();
            gen.writeStringField("@value", reference.getValue());
            gen.writeStringField("@namespace", reference.getNamespace());
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }
}
