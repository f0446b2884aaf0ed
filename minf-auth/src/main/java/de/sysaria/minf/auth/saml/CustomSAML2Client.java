/*
 * Extends the pac4j SAML2 client so that SP configurations with required attribute groups
 * authenticate through SAMLRequiredAttributeAuthenticator.
 */
package de.sysaria.minf.auth.saml;

import de.sysaria.minf.auth.authentication.SAMLRequiredAttributeAuthenticator;
import de.sysaria.minf.auth.config.saml.ConditionalAttributeGroup;
import de.sysaria.minf.auth.config.saml.SAMLSecurity;

import java.util.List;

import lombok.ToString;

import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.saml.client.SAML2Client;
import org.pac4j.saml.config.SAML2Configuration;

@ToString
public class CustomSAML2Client extends SAML2Client {

    private final SAMLSecurity samlConfig;

    public CustomSAML2Client(SAML2Configuration cfg, SAMLSecurity saml) {
        super(cfg);
        this.samlConfig = saml;
    }

    /**
     * With no required groups, the parent's default handling runs first. With groups, it is
     * skipped, so the required-attribute authenticator is built from the client's response and
     * logout validators, the ID attribute, the mapped attributes and the SP settings. An
     * authenticator that is already set is kept either way.
     */
    @Override
    protected void setAuthenticatorIfUndefined(Authenticator authenticator) {
        List<ConditionalAttributeGroup> reqAttrGroups = samlConfig.getSp().getRequiredAttributeGroups();
        if (reqAttrGroups.isEmpty()) {
            super.setAuthenticatorIfUndefined(authenticator);
        }
        if (getAuthenticator() == null) {
            setAuthenticator(
                    new SAMLRequiredAttributeAuthenticator(
                            getAuthnResponseValidator(),
                            getLogoutValidator(),
                            configuration.getAttributeAsId(),
                            configuration.getMappedAttributes(),
                            samlConfig.getSp()
                    )
            );
        }
    }
}
