package de.sysaria.minf.core.rest.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The request could not be carried out as sent, e.g. a required field is missing.
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class ApiExecutionException extends ApiRuntimeException {

    private static final long serialVersionUID = -3196337415066434826L;

    public ApiExecutionException(String message) {
        super(message);
    }
}
