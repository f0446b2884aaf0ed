/*
 * Lets pac4j's OAuth 2.0 profile creator fetch the provider's profile, then returns an AuthProfile
 * copy of it with the id, linked id, attributes, roles and user name.
 */
package de.sysaria.minf.auth.profile.creator;

import de.sysaria.minf.auth.profile.AuthProfileDefinition;

import java.util.Optional;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.oauth.client.OAuth20Client;
import org.pac4j.oauth.config.OAuth20Configuration;
import org.pac4j.oauth.profile.creator.OAuth20ProfileCreator;

/**
 * Copies the OAuth profile (e.g. GitHub) into an AuthProfile.
 */
public class ExtendedOAuthProfileCreator extends OAuth20ProfileCreator {

    /**
     * Each creator has its own definition, which supplies the AuthProfile instances.
     */
    protected final AuthProfileDefinition authProfileDefinition = new AuthProfileDefinition();

    public ExtendedOAuthProfileCreator(OAuth20Configuration configuration, OAuth20Client client) {
        super(configuration, client);
    }

    @Override
    public Optional<UserProfile> create(CallContext ctx, Credentials credentials) {
        // An empty result stays empty; only a present profile is copied.
        return super.create(ctx, credentials).map(authProfileDefinition::copyOf);
    }
}
