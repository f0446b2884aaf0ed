/*
 * Flat snapshot of the entity fields that take part in change comparison: identity and definition,
 * status flags, properties, import and layer references, and the external identifier.
 * EntityDiffServiceImpl fills it for Javers. Lombok @Data supplies accessors, equals and hashCode.
 */
package de.sysaria.minf.registry.versioning;

import de.sysaria.minf.registry.model.Property;

import java.util.List;

import org.springframework.data.annotation.Id;

import lombok.Data;

@Data
public class DiffEntityPojo {
    @Id
    private String entityId;
    private String definitionName;
    private long definitionVersion;
    private boolean readOnly;
    private boolean draft;
    private boolean template;
    private boolean deleted;
    private boolean valid;

    private List<Property> properties;

    private String importId;
    private String sourceEntityId;
    private List<String> layersEntityIds;

    private String externalIdentifier;
}
