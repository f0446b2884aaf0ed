/*
 * Answers with HTTP 401 through its @ResponseStatus, which the REST base controller reads, always
 * with the message "Unauthorized".
 */
package de.sysaria.minf.core.rest.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class ApiUnauthorizedException extends ApiRuntimeException {

    private static final long serialVersionUID = -2545016916462911304L;

    public ApiUnauthorizedException() {
        super("Unauthorized");
    }
}
