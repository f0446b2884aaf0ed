/*
 * Shared singleton PropertyValue for an absent value: it reports null text and language, false as
 * boolean and never multivalued, and returns a fresh empty list on each call so callers can modify
 * it without touching the shared instance.
 */
package de.sysaria.minf.registry.model;

import java.util.ArrayList;
import java.util.List;

public class MissingPropertyValue implements PropertyValue {

    private static final long serialVersionUID = -7360946722181499055L;

    private static final MissingPropertyValue instance = new MissingPropertyValue();

    public static MissingPropertyValue getInstance() {
        return instance;
    }

    private MissingPropertyValue() {
    }

    @Override
    public String asText() {
        return null;
    }

    @Override
    public boolean isMultivalue() {
        return false;
    }

    @Override
    public List<PropertyValue> valuesAsList() {
        return new ArrayList<>(0);
    }

    @Override
    public boolean asBoolean() {
        return false;
    }

    @Override
    public String getLang() {
        return null;
    }
}
