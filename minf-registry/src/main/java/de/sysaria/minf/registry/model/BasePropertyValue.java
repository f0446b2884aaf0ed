package de.sysaria.minf.registry.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A single typed value; equal when value, language, reference and source are.
 */
@Data
public abstract class BasePropertyValue<T> implements PropertyValue {

	private static final long serialVersionUID = 1931286489117236482L;

	private T value;

	private String lang;

	private String reference;

	/**
	 * Vocabulary the value was taken from.
	 */
	private String source;

	@Override
	public String asText() {
		return value == null ? null : value.toString();
	}

	@Override
	public List<PropertyValue> valuesAsList() {
		List<PropertyValue> list = new ArrayList<>(1);
		list.add(this);
		return list;
	}
}
