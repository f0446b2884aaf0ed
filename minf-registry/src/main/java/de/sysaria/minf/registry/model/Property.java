/*
 * Contract for a labelled property that holds a PropertyValue, nested PropertyList children and a
 * PropertyDefinition. Default methods give an empty list of blocked values, no key order and a
 * non-composite property unless an implementation overrides them.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public interface Property extends Serializable {

	public String getLabel();

	public void setLabel(String label);

	public PropertyValue getValue();

	public void setValue(PropertyValue value);

	public List<PropertyList> getProperties();

	public void setProperties(List<PropertyList> properties);

	public PropertyList getProperty(int index);

	public PropertyDefinition getDefinition();

	public void setDefinition(PropertyDefinition definition);

	public List<PropertyValue> valuesAsList();

	public default List<String> blockedValues() {
		// A new list on each call, so adding to it changes nothing for the property.
		return new ArrayList<String>();
	}

	public default List<String> getPropertyKeyOrder() {
		// Returns null rather than an empty list, and the default setter ignores its argument, so
		// the key order stays null unless both methods are overridden.
		return null;
	}

	public default void setPropertyKeyOrder(List<String> propertyKeyOrder) {
	};

	public void removeValues(List<PropertyValue> values);

	public void removeValue(PropertyValue value);

	public default boolean isComposite() {
		return false;
	}

	public boolean isMissing();

	public void addValue(PropertyValue value);

	public boolean isEmpty();

	public void replaceTextValue(String regex, String replacement);
}
