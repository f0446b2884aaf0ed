// Stand-in for pac4j-saml (OpenSAML 5 is not served here): a type only.
package org.pac4j.saml.logout.impl;

public class SAML2LogoutValidator {
}
