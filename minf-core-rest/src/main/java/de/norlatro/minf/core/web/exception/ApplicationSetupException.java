package de.norlatro.minf.core.web.exception;

import lombok.Getter;

/**
 * The application's setup (definitions, files, settings) could not be processed.
 */
@Getter
public class ApplicationSetupException extends Exception {

    private static final long serialVersionUID = 5216446125930541717L;

    /**
     * Class that failed while setting up.
     */
    private final Class<?> sourceClass;

    public ApplicationSetupException(String message, Class<?> sourceClass) {
        super(message);
        this.sourceClass = sourceClass;
    }
}
