/*
 * Shared constants: check modes for required SAML attribute groups, a NameID format URN, an
 * attribute key.
 */
package de.sysaria.minf.auth;

public class Constants {

    public static enum REQUIRED_ATTRIBUTE_CHECKLOGIC {
        AND, OR, OPTIONAL
    }

    public static final String URN_SAML2_NAMEID_TRANSIENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:transient";

    public static final String ATTRIBUTE_EXTERNAL_ROLES = "externalRoles";
}
