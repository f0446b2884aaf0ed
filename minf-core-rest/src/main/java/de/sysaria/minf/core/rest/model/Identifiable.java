/*
 * Contract for serializable objects exposing a string unique id; Jackson skips null properties.
 */
package de.sysaria.minf.core.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public interface Identifiable extends Serializable {
    String getUniqueId();
}
