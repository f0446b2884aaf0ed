/*
 * YAVI custom constraint that checks how many values a list holds against an optional minimum and
 * maximum, where a null bound means unbounded. test accepts a null or empty list only when min is
 * null or zero. A non-empty list must reach min and pass checkLteMax, which groups PropertyValue
 * values by getLang(). messageKey and defaultMessageFormat choose the same variant from which
 * bounds are set, and arguments supplies min and max as placeholders {1} and {2}.
 */
package de.sysaria.minf.registry.model.validation.constraints;

import am.ik.yavi.core.CustomConstraint;

import de.sysaria.minf.registry.model.PropertyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class MultiplicityConstraint<T> implements CustomConstraint<List<T>> {

    private final Integer min;
    private final Integer max;

    /**
     * The constructor is private, so these factories decide which bound stays null.
     */
    public static <T> MultiplicityConstraint<T> fromMin(int min) {
        return new MultiplicityConstraint<>(min, null);
    }

    public static <T> MultiplicityConstraint<T> fromMax(int max) {
        return new MultiplicityConstraint<>(null, max);
    }

    public static <T> MultiplicityConstraint<T> fromMinAndMax(int min, int max) {
        return new MultiplicityConstraint<>(min, max);
    }
    
    private MultiplicityConstraint(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }
    
    @Override
    public boolean test(List<T> c) {
        // With min 1 and no max, a null list fails and [a] passes. With min 0, an empty list
        // passes. With min null, any non-empty list meets the lower bound.
        return (
                (c == null || c.isEmpty()) &&
                    (min == null || min == 0)) ||
                (c != null && !c.isEmpty()
                        &&
                        (min == null || c.size() >= min)
                        &&
                        (max == null || checkLteMax(c, max)));
    }

    // Values of a PropertyValue are counted per language, all other values under a common null key
    @SuppressWarnings("unchecked")
    private boolean checkLteMax(List<T> c, int max) {
        // Fast path: a list whose values, counted flat, are within max passes without grouping.
        if (c.stream().mapToInt(value -> PropertyValue.class.isInstance(value)
                ? PropertyValue.class.cast(value).valuesAsList().size() : 1).sum() <= max) {
            return true;
        }

        // Example with max 1: two PropertyValues with langs de and en and one value each sum to 2
        // and miss the fast path. Grouped, each key holds one value, so the list passes. Two plain
        // values share the null key, reach 2 and fail. A PropertyValue with a null lang lands in
        // that same group.
        final Map<Object, List<Object>> perKeyMap = new HashMap<>();
        c.forEach(value -> {
            if (PropertyValue.class.isAssignableFrom(value.getClass())) {
                PropertyValue pv = PropertyValue.class.cast(value);
                pv.valuesAsList().stream().forEach((v) -> putOrAdd(pv.getLang(), v, perKeyMap));
            } else {
                putOrAdd(null, value, perKeyMap);
            }
        });
        
        for (List<Object> valuesPerKey : perKeyMap.values()) {
            if (valuesPerKey.size() > max) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Appends value under key and creates the list on first use. A null key works because the map
     * built above is a HashMap.
     */
    public void putOrAdd(Object key, Object value, Map<Object, List<Object>> c) {
        final List<Object> v;
        if (c.containsKey(key)) {
            v = c.get(key);
        } else {
            v = new ArrayList<>();
            c.put(key, v);
        }
        v.add(value);
    }

    /**
     * Order matters: equal bounds are tested before the 0..1 case, so min 1 and max 1 give fixed,
     * while min 0 and max 1 give none. With neither bound set, no key is returned.
     */
    @Override
    public String messageKey() {
        if (min == null && max == null) {
            return null;
        } else if (min == null) {
            return "property.multiplicity.max";
        } else if (max == null) {
            return "property.multiplicity.min";
        } else if (min.equals(max)) {
            return "property.multiplicity.fixed";
        } else if (min == 0 && max == 1) {
            return "property.multiplicity.none";
        } else {
            return "property.multiplicity.minmax";
        }
    }

    @Override
    public String defaultMessageFormat() {
        if (min == null && max == null) {
            return null;
        } else if (min == null) {
            return "\"{0}\" has a specified multiplicity of max {2}";
        } else if (max == null) {
            return "\"{0}\" has a specified multiplicity of min {1}";
        } else if (min.equals(max)) {
            return "\"{0}\" has a specified multiplicity of exactly {2}";
        } else if (min == 0 && max == 1) {
            return "\"{0}\" does not allow multiplicity";
        } else {
            return "\"{0}\" has a specified multiplicity of min {1} and max {2}";
        }
    }

    @Override
    public Object[] arguments(List<T> violatedValue) {
        // Always min then max, even if one is null, so the formats can address them by position as
        // {1} and {2}.
        return new Object[] {min, max};
    }

}
