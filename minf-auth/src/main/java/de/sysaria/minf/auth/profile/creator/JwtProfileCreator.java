package de.sysaria.minf.auth.profile.creator;

import de.sysaria.minf.auth.Constants;
import de.sysaria.minf.auth.profile.AuthProfile;
import de.sysaria.minf.auth.profile.AuthProfileDefinition;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.stream.Collectors;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.core.profile.creator.ProfileCreator;

/**
 * Rebuilds the AuthProfile from the profile the JWT authenticator read from the token: the subject
 * is the user id, roles, level and attributes come from the claims (see AuthProfile.getClaims).
 */
public class JwtProfileCreator implements ProfileCreator {

    protected final AuthProfileDefinition authProfileDefinition = new AuthProfileDefinition();

    @Override
    public Optional<UserProfile> create(CallContext ctx, Credentials credentials) {
        var jwtProfile = credentials.getUserProfile();
        if (jwtProfile == null) {
            return Optional.empty();
        }
        var profile = (AuthProfile) authProfileDefinition.newProfile();
        profile.setId(jwtProfile.getId());
        profile.setLinkedId(jwtProfile.getLinkedId());
        profile.addAttributes(jwtProfile.getAttributes());
        profile.addRoles(jwtProfile.getRoles());
        // the external roles come back from JSON as a list
        if (jwtProfile.getAttribute(Constants.ATTRIBUTE_EXTERNAL_ROLES) instanceof Collection<?> externalRoles) {
            profile.setExternalRoles(externalRoles.stream().map(String::valueOf)
                    .collect(Collectors.toCollection(LinkedHashSet::new)));
        }
        return Optional.of(profile);
    }
}
