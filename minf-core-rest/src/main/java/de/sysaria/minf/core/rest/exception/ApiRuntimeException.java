package de.sysaria.minf.core.rest.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Base of the API exceptions; subclasses name their own status with @ResponseStatus.
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class ApiRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -1733532512004409811L;

    public ApiRuntimeException(String message) {
        super(message);
    }
}
