/*
 * Writes an entity as one JSON object, accepting either a plain Entity or a ConfigurableEntity
 * that wraps one with a preferred language and display strings for related entities. It requires
 * the entity to be merged with its definition first, then writes identity, version and state
 * flags. Next come the properties, through the inherited serializeProperties, then the layers and
 * the links. serializeProperties receives a map that serializeLinks later writes under _links, so
 * properties must be serialized before links.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.RegistryConstants;
import de.sysaria.minf.registry.model.ConfigurableEntity;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.serialization.base.BaseDefinedObjectSerializer;
import de.sysaria.minf.registry.model.serialization.exception.SerializationException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes an {@link Entity} entity instance into a JSON representation.
 */
public class EntitySerializer extends BaseDefinedObjectSerializer {
    private static final Logger log = LoggerFactory.getLogger(EntitySerializer.class);
    private static final long serialVersionUID = -6917667738353884153L;

    public EntitySerializer() {
        this(null);
    }

    public EntitySerializer(Class<Identifiable> clazz) {
        super(clazz);
    }

    @Override
    public void serialize(Identifiable identifiable, JsonGenerator gen, SerializerProvider provider) throws IOException {
        Entity e;
        String preferredLanguage = null;
        Map<String, String> relatedEntitiesDisplayStrings = null;
        if (Entity.class.isAssignableFrom(identifiable.getClass())) {
            e = Entity.class.cast(identifiable);
        } else {
            if (!ConfigurableEntity.class.isAssignableFrom(identifiable.getClass())) {
                return;
            }
            ConfigurableEntity ce = ConfigurableEntity.class.cast(identifiable);
            e = ce.getEntity();
            preferredLanguage = ce.getLang();
            relatedEntitiesDisplayStrings = ce.getEntityDisplayStrings();
        }
        // Without property definitions the properties cannot be written, so serialization is
        // aborted before any output. The failure is wrapped in an IOException because that is the
        // only checked exception this method declares.
        if (e.getPropertyDefinitions() == null || e.getPropertyDefinitions().isEmpty()) {
            String error = String.format(
                    "Entities must be merged with entity definition before serialization: %s, version: %s; aborting serialization",
                    e.getDefinitionName() == null ? "NULL" : e.getDefinitionName(), e.getDefinitionVersion());
            log.error(error);
            throw new IOException(new SerializationException(SerializationException.Direction.SERIALIZATION,
                    e.getDefinitionName(), e.getDefinitionVersion(), error));
        }

        gen.writeStartObject();

        gen.writeStringField("entityId", e.getEntityId());
        gen.writeStringField("uniqueId", e.getUniqueId());
        if (e.getExternalIdentifier() != null) {
            gen.writeStringField("_extId", e.getExternalIdentifier());
        }
        if (e.getCreationInstant() != null) {
            gen.writeStringField("creation",
                    RegistryConstants.SERIALIZATION_DATETIME_FORMATTER.format(e.getCreationInstant()));
        }
        gen.writeStringField("definition_name", e.getDefinitionName());
        // The current_version flag is derived rather than stored: an entity that names a next
        // version is not current.
        if (e.getNextVersionUniqueId() != null) {
            gen.writeStringField("next_version", e.getNextVersionUniqueId());
            gen.writeBooleanField("current_version", false);
        } else {
            gen.writeBooleanField("current_version", true);
        }
        gen.writeNumberField("definition_version", e.getDefinitionVersion());
        gen.writeBooleanField("readOnly", e.isReadOnly());
        // Published is derived: only an entity that is neither draft nor template counts as
        // published, so draft=false, template=true gives published=false.
        gen.writeBooleanField("published", !e.isDraft() && !e.isTemplate());
        gen.writeBooleanField("draft", e.isDraft());
        gen.writeBooleanField("template", e.isTemplate());
        gen.writeBooleanField("deleted", e.isDeleted());
        // An entity counts as composite when it lists at least one layer entity id, and as
        // imported when it has a source entity id.
        gen.writeBooleanField("composite", e.getLayersEntityIds() != null && !e.getLayersEntityIds().isEmpty());
        gen.writeBooleanField("imported", e.getSourceEntityId() != null);
        if (e.getSourceEntityId() != null) {
            gen.writeStringField("sourceId", e.getSourceEntityId());
        }
        if (e.getSourceLabel() != null) {
            gen.writeStringField("sourceLabel", e.getSourceLabel());
        }
        // serializeProperties receives this map, and whatever entries it holds afterwards become
        // link arrays in serializeLinks.
        Map<String, List<String>> entityMap = new HashMap<>();
        try {
            gen.writeObjectFieldStart("properties");
            serializeProperties(gen, e.getProperties(), entityMap, preferredLanguage);
            gen.writeEndObject();
            serializeLayers(gen, e);
            serializeLinks(gen, e, entityMap);
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        // The related display strings are only present for a ConfigurableEntity, and each map
        // entry becomes one object that pairs the entityId with its "@value" text.
        if (relatedEntitiesDisplayStrings != null) {
            gen.writeArrayFieldStart("relatedLocalizedStrings");
            for (Map.Entry<String, String> relatedEntitiesDisplayString : relatedEntitiesDisplayStrings.entrySet()) {
                gen.writeStartObject();
                gen.writeStringField("entityId", relatedEntitiesDisplayString.getKey());
                gen.writeStringField("@value", relatedEntitiesDisplayString.getValue());
                gen.writeEndObject();
            }
            gen.writeEndArray();
        }

        gen.writeEndObject();
    }

    /**
     * Writes a layers array from the entity's layer map, where each key is the referenced entity
     * id and the value supplies an optional label. Nothing is written for a null or empty map.
     */
    private void serializeLayers(JsonGenerator gen, Entity e) throws IOException {
        if (e.getLayers() == null || e.getLayers().isEmpty()) {
            return;
        }
        gen.writeArrayFieldStart("layers");
        for (Map.Entry<String, Entity> layer : e.getLayers().entrySet()) {
            gen.writeStartObject();
            gen.writeStringField("@reference", layer.getKey());
            if (layer.getValue().getSourceLabel() != null) {
                gen.writeStringField("@value", layer.getValue().getSourceLabel());
            }
            // A failure to build one layer's URL is caught so that the other layers and the rest
            // of the entity are still written.
            try {
                gen.writeStringField("_links", baseUrl.getAbsoluteUrl("api/v1/e/%s", layer.getKey()));
            } catch (Exception ex) {
                // A layer link that cannot be built is omitted
            }
            gen.writeEndObject();
        }
        gen.writeEndArray();
    }

    /**
     * Writes the _links object, which is always present, even if empty. It holds a self URL when
     * the entity has an id, one URL per layer entity id, and one array per key that property
     * serialization added to the map. Each URL is built by the inherited baseUrl from the path
     * api/v1/e/ followed by the id.
     */
    private void serializeLinks(JsonGenerator gen, Entity entity, Map<String, List<String>> entityMap)
            throws IOException, URISyntaxException {
        gen.writeObjectFieldStart("_links");
        if (entity.getEntityId() != null) {
            gen.writeStringField("self", baseUrl.getAbsoluteUrl(
                    "api/v1/e/%s", entity.getEntityId()));
        }
        if (entity.getLayersEntityIds() != null && !entity.getLayersEntityIds().isEmpty()) {
            gen.writeArrayFieldStart("layers");
            for (String layerId : entity.getLayersEntityIds()) {
                gen.writeString(baseUrl.getAbsoluteUrl(
                        "api/v1/e/%s", layerId));
            }
            gen.writeEndArray();
        }
        if (!entityMap.isEmpty()) {
            for (Map.Entry<String, List<String>> rel : entityMap.entrySet()) {
                gen.writeArrayFieldStart(rel.getKey());
                for (String link : rel.getValue()) {
                    gen.writeString(link);
                }
                gen.writeEndArray();
            }
        }
        gen.writeEndObject();
    }
}
