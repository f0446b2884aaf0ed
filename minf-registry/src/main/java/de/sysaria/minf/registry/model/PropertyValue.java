/*
 * Defines a value readable as text or boolean. The defaults answer null, false or nothing, and
 * setLang does nothing, so an implementation overrides only what applies; valuesAsList is the one
 * method each must supply.
 */
package de.sysaria.minf.registry.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public interface PropertyValue extends Serializable {

  public default String asText() {
    return null;
  }

  public default boolean asBoolean() {
    return false;
  }

  @JsonIgnore
  public default boolean isMultivalue() {
    return false;
  }

  public default String getLang() {
    return null;
  }

  public default boolean isMissing() {
    return false;
  }

  public default void setLang(String lang) {}

  public List<PropertyValue> valuesAsList();

  public default boolean isValidEntityId() {
    return false;
  }
}
