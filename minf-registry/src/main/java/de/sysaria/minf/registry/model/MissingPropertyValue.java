/*
 * A singleton PropertyValue that stands for an absent value; callers test it with isMissing, which
 * always returns true here.
 */
package de.sysaria.minf.registry.model;

import java.util.ArrayList;
import java.util.List;

public class MissingPropertyValue implements PropertyValue {

	private static final long serialVersionUID = -7360946722181499055L;

	// Singleton
	private static final MissingPropertyValue instance = new MissingPropertyValue();

	public static MissingPropertyValue getInstance() {
		return instance;
	}

	private MissingPropertyValue() {

	}

	@Override
	public boolean isMissing() {
		return true;
	}

	@Override
	public List<PropertyValue> valuesAsList() {
		// Returns a new empty list on each call, so a caller that adds to it never changes the
		// shared instance.
		return new ArrayList<>(0);
	}

}
