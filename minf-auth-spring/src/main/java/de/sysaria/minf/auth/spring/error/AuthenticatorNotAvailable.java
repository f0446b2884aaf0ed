/*
 * Unchecked exception carrying the name of a requested authenticator that cannot be found; Spring
 * answers it with 404.
 */
package de.sysaria.minf.auth.spring.error;

import lombok.Data;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "Requested authenticator not available")
@Data
public class AuthenticatorNotAvailable extends RuntimeException {

    private static final long serialVersionUID = 6000140564678387460L;
    private final String authenticator;
}
