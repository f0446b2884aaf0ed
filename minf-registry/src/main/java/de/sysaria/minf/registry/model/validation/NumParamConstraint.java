/*
 * Splits a configured constraint name such as "maxLength(10)" into a method name and an optional
 * integer argument. It then resolves the method case-insensitively to a
 * ValidationConstants.ValidationMethods constant, and fails when that constant needs an argument
 * but none was given.
 */
package de.sysaria.minf.registry.model.validation;

import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumParamConstraint {

    /**
     * Group 1 is everything before the first "(" and group 3 is the digits inside parentheses:
     * "maxLength(10)" gives "maxLength" and 10, while "required" gives "required" and no number.
     */
    private static final Pattern WITH_NUM_PARAM_PATTERN = Pattern.compile("([^\\(]+)(\\((\\d+)\\))?");
    private String method = null;
    private Integer num = null;

    public NumParamConstraint(String name) {
        var matcher = WITH_NUM_PARAM_PATTERN.matcher(name);
        // find() ignores anything after the closing parenthesis. An empty name finds no match and
        // leaves method null, which methodEquals later rejects.
        if (matcher.find()) {
            if (matcher.groupCount() > 0) {
                method = matcher.group(1);
            }
            if (matcher.groupCount() > 2) {
                // A digit run too large for an int makes parseInt throw NumberFormatException from
                // the constructor.
                num = (matcher.group(3) == null ? null : Integer.parseInt(matcher.group(3)));
            }
        }
    }

    public ValidationConstants.ValidationMethods getAndAssertValidationMethod() throws ValidationConfigurationException {
        // The first constant whose name equals the method, ignoring case, is returned.
        for (var m : ValidationConstants.ValidationMethods.values()) {
            if (methodEquals(m.name())) {
                if (m.getNumArgRequired()) {
                    assertHasNum();
                }
                return m;
            }
        }
        throw new ValidationConfigurationException("Configured constraint method unknown: " + method);
    }

    public boolean hasNum() {
        return num != null;
    }

    /**
     * Requires a number; callers check hasNum first, since a null num fails here.
     */
    public double numAsDouble() {
        return num.doubleValue();
    }

    private boolean methodEquals(String methodIgnoreCase) throws ValidationConfigurationException {
        if (method == null) {
            throw new ValidationConfigurationException("Configured constraint method cannot be null");
        }
        return method.equalsIgnoreCase(methodIgnoreCase);
    }

    private boolean assertHasNum() throws ValidationConfigurationException {
        if (num == null) {
            throw new ValidationConfigurationException("Configured constraint requires numerical argument, such as " + (method != null ? method + "(" : "method(") + "3)");
        }
        return true;
    }

    public String getMethod() {
        return method;
    }

    public Integer getNum() {
        return num;
    }
}
