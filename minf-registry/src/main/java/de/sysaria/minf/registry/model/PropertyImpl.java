package de.sysaria.minf.registry.model;

import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.annotation.Transient;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The regular property. Its definition is not persisted, like the definitions of a PropertyList.
 */
@Data
@NoArgsConstructor
public class PropertyImpl implements Property {

	private static final long serialVersionUID = 4431752187260459238L;

	private String label;

	private PropertyValue value;

	private List<PropertyList> properties;

	@Transient
	private PropertyDefinition definition;

	private List<String> propertyKeyOrder;

	@Override
	public PropertyList getProperty(int index) {
		return properties.get(index);
	}

	@Override
	public List<PropertyValue> valuesAsList() {
		return value == null ? new ArrayList<>(0) : value.valuesAsList();
	}

	/**
	 * Texts of the blocked values this property holds.
	 */
	@Override
	public List<String> blockedValues() {
		return valuesAsList().stream().filter(v -> v instanceof BlockedPropertyValue).map(PropertyValue::asText)
				.toList();
	}

	@Override
	public void removeValues(List<PropertyValue> values) {
		values.forEach(this::removeValue);
	}

	@Override
	public void removeValue(PropertyValue removeValue) {
		if (value == null) {
			return;
		}
		if (value.equals(removeValue)) {
			value = null;
		} else if (value instanceof PropertyValueList) {
			((PropertyValueList) value).getValues().remove(removeValue);
		}
	}

	@Override
	public boolean isMissing() {
		return false;
	}

	/**
	 * Sets the first value; any further value turns the value into a new list of all values.
	 */
	@Override
	public void addValue(PropertyValue addValue) {
		if (value == null) {
			value = addValue;
			return;
		}
		PropertyValueList values = new PropertyValueList(value.valuesAsList());
		values.addAll(addValue.valuesAsList());
		value = values;
	}

	/**
	 * No values and no nested property lists.
	 */
	@Override
	public boolean isEmpty() {
		return valuesAsList().isEmpty() && (properties == null || properties.isEmpty());
	}

	@Override
	public void replaceTextValue(String regex, String replacement) {
		for (PropertyValue v : valuesAsList()) {
			if (v instanceof TextPropertyValue && ((TextPropertyValue) v).getValue() != null) {
				((TextPropertyValue) v).setValue(((TextPropertyValue) v).getValue().replaceAll(regex, replacement));
			}
		}
	}
}
