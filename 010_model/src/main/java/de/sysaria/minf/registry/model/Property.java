/*
 * Serializable contract for one labelled node in a PropertyList tree: it holds a PropertyValue or
 * a list of nested PropertyLists read by index, an optional PropertyDefinition, and an isMissing
 * check for absent nodes.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.io.Serializable;
import java.util.List;

public interface Property extends Serializable {

    public String getLabel();

    public void setLabel(String value);

    public PropertyValue getValue();

    public void setValue(PropertyValue value);

    public List<PropertyList> getProperties();

    public void setProperties(List<PropertyList> value);

    public PropertyList getProperty(int index);

    public PropertyDefinition getDefinition();

    public void setDefinition(PropertyDefinition definition);

    public List<PropertyValue> valuesAsList();

    public boolean isMissing();
}
