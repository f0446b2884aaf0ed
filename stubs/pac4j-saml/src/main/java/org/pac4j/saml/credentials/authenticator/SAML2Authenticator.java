// Stand-in for pac4j-saml (OpenSAML 5 is not served here): passes the credentials on unchecked.
package org.pac4j.saml.credentials.authenticator;

import java.util.Map;
import java.util.Optional;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.saml.logout.impl.SAML2LogoutValidator;
import org.pac4j.saml.profile.api.SAML2ResponseValidator;

public class SAML2Authenticator implements Authenticator {

    /**
     * All arguments are ignored, unlike pac4j-saml, which uses them to check the answer and build
     * the profile.
     */
    public SAML2Authenticator(SAML2ResponseValidator loginValidator, SAML2LogoutValidator logoutValidator,
            String attributeAsId, Map<String, String> mappedAttributes) {
    }

    @Override
    public Optional<Credentials> validate(CallContext ctx, Credentials credentials) {
        return Optional.ofNullable(credentials);
    }
}
