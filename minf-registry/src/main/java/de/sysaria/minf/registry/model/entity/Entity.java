/*
 * A persisted registry entity, stored as a MongoDB document, that can be composed from layer
 * entities referenced by id. Only the ids are persisted; the layers map and composite reference
 * are transient and must be filled in separately.
 */
package de.sysaria.minf.registry.model.entity;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.BaseDefinedObject;
import de.sysaria.minf.registry.model.RelationContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Document
public class Entity extends BaseDefinedObject implements Identifiable {

    private static final long serialVersionUID = -6380999205220429021L;

    @Indexed
    private String entityId;

    @Indexed
    private List<String> layersEntityIds;

    /**
     * This map is not persisted and is not kept in step with layersEntityIds by addLayer.
     */
    @Transient
    private Map<String, Entity> layers;

    @Transient
    private Entity composite;

    @Indexed
    private String nextVersionUniqueId;

    private Map<String, CachedEntity> relatedEntityCache;

    /**
     * Relations other entities hold to this one, keyed by their entity id.
     */
    private Map<String, List<RelationContainer>> implicitRelations;

    /**
     * A new entity gets a random UUID as its entity id.
     */
    public void assureEntityIdAssigned() {
        // The id is only assigned when it is unset, so repeated calls keep the first id.
        if (this.entityId == null) {
            this.entityId = UUID.randomUUID().toString();
        }
    }

    /**
     * The list is created lazily on first use, and duplicate ids are appended without a check.
     */
    public void addLayer(String layerEntityId) {
        if (getLayersEntityIds() == null) {
            setLayersEntityIds(new ArrayList<String>());
        }
        getLayersEntityIds().add(layerEntityId);
    }

    public boolean isComposedEntity() {
        // A null layer list and an empty one both mean the entity is not composed.
        return this.layersEntityIds != null && !this.layersEntityIds.isEmpty();
    }
}
