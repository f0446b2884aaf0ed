/*
 * Lets pac4j's OpenID Connect profile creator build the profile from the tokens, then returns an
 * AuthProfile copy with its id, linked id, attributes, roles and user name.
 */
package de.sysaria.minf.auth.profile.creator;

import de.sysaria.minf.auth.profile.AuthProfileDefinition;

import java.util.Optional;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.oidc.client.OidcClient;
import org.pac4j.oidc.config.OidcConfiguration;
import org.pac4j.oidc.profile.creator.OidcProfileCreator;

/**
 * Copies the OpenID Connect profile into an AuthProfile.
 */
public class ExtendedOidcProfileCreator extends OidcProfileCreator {

    protected final AuthProfileDefinition authProfileDefinition = new AuthProfileDefinition();

    public ExtendedOidcProfileCreator(OidcConfiguration configuration, OidcClient client) {
        super(configuration, client);
    }

    @Override
    public Optional<UserProfile> create(CallContext ctx, Credentials credentials) {
        // An empty result stays empty; only a present profile is copied.
        return super.create(ctx, credentials).map(authProfileDefinition::copyOf);
    }
}
