/*
 * Abstract serializable base for REST models, carrying a unique id and a set of optional status
 * flags.
 */
package de.sysaria.minf.core.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import lombok.Data;

@Data
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public abstract class BasePojo implements Serializable {

    private String uniqueId;

    /**
     * Boxed Booleans let null mean unset, and NON_NULL drops those fields from JSON.
     */
    private Boolean deleted;

    private Boolean warning;

    private Boolean error;

    private Boolean unavailable;

    private Boolean outdated;

    private Boolean processing;

    private Boolean waiting;

    private Boolean busy;
}
