/*
 * Answers with HTTP 403 through its @ResponseStatus, which BaseRestController.handleApiException
 * reads, always with the message "Insufficient permissions".
 */
package de.sysaria.minf.core.rest.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.FORBIDDEN)
public class ApiInsufficientPermissionsException extends ApiRuntimeException {

    private static final long serialVersionUID = 8167394404951207213L;

    public ApiInsufficientPermissionsException() {
        super("Insufficient permissions");
    }
}
