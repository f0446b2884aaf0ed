/*
 * Holds an entity's identity fields (unique id, entity id, definition name and version) together
 * with a list of prefetched preview properties; Lombok generates the accessors, equals/hashCode
 * and the no-argument constructor.
 */
package de.sysaria.minf.registry.model.entity;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Basically a version of the `Entity` class that stores the prefetched property values
 */
@Data
@NoArgsConstructor
public class CachedEntity implements Identifiable {

    private static final long serialVersionUID = -7212337312388176584L;

    private String uniqueId;

    private String entityId;

    private String definitionName;

    private long definitionVersion;

    private List<PreviewProperty> cachedProperties;

    /**
     * Copies only the four identity fields from the entity; the property list is kept as passed
     * in, so later changes to it show through here.
     */
    public CachedEntity(Entity entity, List<PreviewProperty> cachedProperties) {
        setEntityId(entity.getEntityId());
        setUniqueId(entity.getUniqueId());
        setDefinitionName(entity.getDefinitionName());
        setDefinitionVersion(entity.getDefinitionVersion());
        setCachedProperties(cachedProperties);
    }

}
