package de.sysaria.minf.auth.error;

/**
 * A SAML answer misses the required attribute groups.
 */
public class RequiredAttributesException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public RequiredAttributesException(String message) {
    super(message);
  }
}
