/*
 * Serializable value readable as text or boolean, with an optional language and a list view;
 * Jackson omits isMultivalue from JSON.
 */
package de.sysaria.minf.registry.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public interface PropertyValue extends Serializable {

    public String asText();

    public boolean asBoolean();

    @JsonIgnore
    public boolean isMultivalue();

    public String getLang();

    public List<PropertyValue> valuesAsList();
}
