// Stand-in for pac4j-saml (OpenSAML 5 is not served here): the identity provider is not rebuilt;
// the redirect goes to the configured identity provider URL, and no SAML answer is read.
package org.pac4j.saml.client;

import java.util.Optional;

import org.pac4j.core.client.IndirectClient;
import org.pac4j.core.util.HttpActionHelper;
import org.pac4j.saml.config.SAML2Configuration;
import org.pac4j.saml.credentials.authenticator.SAML2Authenticator;
import org.pac4j.saml.logout.impl.SAML2LogoutValidator;
import org.pac4j.saml.profile.api.SAML2ResponseValidator;

public class SAML2Client extends IndirectClient {

    protected SAML2Configuration configuration;

    private final SAML2ResponseValidator authnResponseValidator = new SAML2ResponseValidator();
    private final SAML2LogoutValidator logoutValidator = new SAML2LogoutValidator();

    public SAML2Client(SAML2Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    protected void internalInit(boolean forceReinit) {
        // Redirects to the metadata path itself, unlike pac4j-saml, which sends an authentication
        // request to the provider's sign-on endpoint.
        setRedirectionActionBuilderIfUndefined(ctx -> Optional.of(HttpActionHelper.buildRedirectUrlAction(
                ctx.webContext(), configuration.getIdentityProviderMetadataPath())));
        // No credentials are ever read from the callback, unlike pac4j-saml, which parses the SAML
        // answer.
        setCredentialsExtractorIfUndefined(ctx -> Optional.empty());
        setAuthenticatorIfUndefined(new SAML2Authenticator(authnResponseValidator, logoutValidator,
                configuration.getAttributeAsId(), configuration.getMappedAttributes()));
    }

    public SAML2ResponseValidator getAuthnResponseValidator() {
        return authnResponseValidator;
    }

    public SAML2LogoutValidator getLogoutValidator() {
        return logoutValidator;
    }
}
