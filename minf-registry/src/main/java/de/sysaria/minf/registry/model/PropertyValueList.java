/*
 * A property value made of several values, held in one mutable list that Lombok's @Data exposes
 * through a getter and a setter, and it always reports itself as multivalue.
 */
package de.sysaria.minf.registry.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Data;

/**
 * Several values of one property, stored under "values".
 */
@Data
public class PropertyValueList implements PropertyValue {

	private static final long serialVersionUID = -2420283566569829453L;

	private List<PropertyValue> values;

	public PropertyValueList() {
		this.values = new ArrayList<>();
	}

	/**
	 * Copies the given collection, so later changes to it do not affect this list.
	 */
	public PropertyValueList(Collection<? extends PropertyValue> values) {
		this.values = new ArrayList<>(values);
	}

	public void add(PropertyValue value) {
		values.add(value);
	}

	public void addAll(Collection<? extends PropertyValue> addValues) {
		values.addAll(addValues);
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	@Override
	public List<PropertyValue> valuesAsList() {
		return values;
	}

	@Override
	public boolean isMultivalue() {
		return true;
	}
}
