package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality and hash include the inherited property list, so objects with equal fields but
 * different properties differ.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class BaseDefinedObject extends PropertyList implements Identifiable {

    private static final long serialVersionUID = -7366410799469808617L;

    /**
     * Unique ID of object
     */
    @Id
    private String uniqueId;

    /**
     * Internal registry unique name of the definition
     */
    @Indexed
    private String definitionName;

    /**
     * Version of definition used to create object
     */
    private long definitionVersion;

    /**
     * Instant of creation
     */
    private Instant creationInstant;

    /**
     * ID of User who created the object
     */
    private String userUniqueId;

    /**
     * Is object read-only
     */
    private boolean readOnly;

    /**
     * Is object a draft (not published)
     */
    private boolean draft;

    /**
     * Is linked object marked as template
     */
    private boolean template;

    /**
     * Is linked object marked as deleted
     */
    private boolean deleted;

    /**
     * Indexed so queries on importId use a MongoDB index.
     */
    @Indexed
    private String importId;

    /**
     * Published is derived from draft, not stored, so the two always read as opposites.
     */
    public boolean isPublished() {
        return !draft;
    }

    public void setPublished(boolean published) {
        this.draft = !published;
    }
}
