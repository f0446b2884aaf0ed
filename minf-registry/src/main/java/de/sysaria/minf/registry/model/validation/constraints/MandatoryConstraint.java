/*
 * Custom yavi constraint on a list: test fails for a null or empty list, and messageKey and
 * defaultMessageFormat name the violation.
 */
package de.sysaria.minf.registry.model.validation.constraints;

import am.ik.yavi.core.CustomConstraint;

import java.util.List;

/**
 * At least one value or property list must be given.
 */
public class MandatoryConstraint<T> implements CustomConstraint<List<T>> {

    @Override
    public boolean test(List<T> c) {
        // Null is treated like an empty list.
        return c != null && !c.isEmpty();
    }

    @Override
    public String messageKey() {
        return "property.mandatory";
    }

    @Override
    public String defaultMessageFormat() {
        return "\"{0}\" is mandatory";
    }
}
