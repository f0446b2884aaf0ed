/*
 * Thrown when metadata lookup yields nothing; because it is annotated with @ResponseStatus, Spring
 * answers it with a 404 and its reason text.
 */
package de.sysaria.minf.auth.spring.error;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** No metadata available (Generation or filesystem error)
 */
@ResponseStatus(value = HttpStatus.NOT_FOUND, reason = "SAML2 metadata not available")
public class SAML2MetadataNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 4211017703190145692L;
}
