/*
 * Represents a property that is absent: one shared instance answers every getter with null, an
 * empty list or the missing value object. Every setter and mutator does nothing, and isMissing and
 * isEmpty both return true, so callers can treat an absent property like a present but empty one.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands for an absent property; shared, so the setters change nothing.
 */
public class MissingProperty implements Property {

	private static final long serialVersionUID = 3906157129837312806L;

	// Singleton
	private static final MissingProperty instance = new MissingProperty();

	public static MissingProperty getInstance() {
		return instance;
	}

	/**
	 * The private constructor leaves getInstance as the only way to obtain the object.
	 */
	private MissingProperty() {
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public void setLabel(String label) {
	}

	@Override
	public PropertyValue getValue() {
		// Returns the missing value object rather than null, so a value can still be read from an
		// absent property.
		return MissingPropertyValue.getInstance();
	}

	@Override
	public void setValue(PropertyValue value) {
	}

	/**
	 * Empty, not null, so validation counts an absent hierarchical property as not given.
	 */
	@Override
	public List<PropertyList> getProperties() {
		return new ArrayList<>(0);
	}

	@Override
	public void setProperties(List<PropertyList> properties) {
	}

	@Override
	public PropertyList getProperty(int index) {
		// Null for any index, even though getProperties is empty.
		return null;
	}

	@Override
	public PropertyDefinition getDefinition() {
		return null;
	}

	@Override
	public void setDefinition(PropertyDefinition definition) {
	}

	@Override
	public List<PropertyValue> valuesAsList() {
		// A new empty list on each call, so a caller that adds to it cannot change the shared
		// instance.
		return new ArrayList<>(0);
	}

	@Override
	public void removeValues(List<PropertyValue> values) {
	}

	@Override
	public void removeValue(PropertyValue value) {
	}

	@Override
	public boolean isMissing() {
		return true;
	}

	@Override
	public void addValue(PropertyValue value) {
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public void replaceTextValue(String regex, String replacement) {
	}
}
