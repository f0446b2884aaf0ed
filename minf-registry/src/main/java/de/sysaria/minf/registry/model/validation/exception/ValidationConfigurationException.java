/*
 * Checked exception that, besides its message, can carry a list of further exceptions of the same
 * type, letting one exception report several underlying failures.
 */
package de.sysaria.minf.registry.model.validation.exception;

import java.util.ArrayList;
import java.util.List;

public class ValidationConfigurationException extends Exception {

    private static final long serialVersionUID = -3272173179416951210L;
    
    private final List<ValidationConfigurationException> causeExceptions;

    public ValidationConfigurationException(String message) {
        super(message);
        // Starts with an empty list, so this form never yields null from getCauseExceptions.
        this.causeExceptions = new ArrayList<>(0);
    }
    
    public ValidationConfigurationException(String message, List<ValidationConfigurationException> causeExceptions) {
        super(message);
        // Stores the caller's list itself, with no copy.
        this.causeExceptions = causeExceptions;
    }
    
    public List<ValidationConfigurationException> getCauseExceptions() {
        return causeExceptions;
    }

}
