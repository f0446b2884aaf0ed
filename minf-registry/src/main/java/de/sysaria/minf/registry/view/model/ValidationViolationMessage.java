package de.sysaria.minf.registry.view.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One validation finding: the property path, the message key and its resolved text, and the
 * offending value. Stored with import states.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidationViolationMessage {

    private String propertyPath;

    private String messageKey;

    private String message;

    private Object value;
}
