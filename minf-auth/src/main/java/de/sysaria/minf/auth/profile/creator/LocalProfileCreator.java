/*
 * Builds the AuthProfile after a local form login from the profile the authenticator put into the
 * credentials. It copies the id and attributes and stores the configured roles as external roles.
 * The permission converter for this client then maps them, and the original roles are added
 * afterwards.
 */
package de.sysaria.minf.auth.profile.creator;

import de.sysaria.minf.auth.config.BaseSecurityConfig;
import de.sysaria.minf.auth.profile.AuthProfile;
import de.sysaria.minf.auth.profile.AuthProfileDefinition;

import java.util.LinkedHashSet;
import java.util.Optional;

import lombok.Data;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.core.profile.creator.ProfileCreator;
import org.pac4j.http.client.indirect.FormClient;

/**
 * Turns the profile of a local login into an AuthProfile; the configured roles are mapped like
 * external roles and kept beside the mapped ones.
 */
@Data
public class LocalProfileCreator implements ProfileCreator {

    private final PermissionConverter permissionConverter;
    protected final AuthProfileDefinition authProfileDefinition = new AuthProfileDefinition();

    public LocalProfileCreator(FormClient client, BaseSecurityConfig securityConfig) {
        // The client's name selects which role mappings of the permission definitions apply, such
        // as the local key in the tests.
        permissionConverter = new PermissionConverter(client.getName(), securityConfig.getPermissionDefinitions());
    }

    @Override
    public Optional<UserProfile> create(CallContext ctx, Credentials credentials) {
        var sourceProfile = credentials.getUserProfile();
        // No profile in the credentials means no login result.
        if (sourceProfile == null) {
            return Optional.empty();
        }
        var profile = (AuthProfile) authProfileDefinition.newProfile();
        profile.setId(sourceProfile.getId());
        profile.addAttributes(sourceProfile.getAttributes());
        profile.setExternalRoles(new LinkedHashSet<>(sourceProfile.getRoles()));

        permissionConverter.mapAndAssignRoles(profile);
        // In SecurityConfigTest, ROLE_ADMINISTRATOR maps to ADMIN at level 100, and adding it back
        // gives the roles ADMIN and ROLE_ADMINISTRATOR.
        profile.addRoles(sourceProfile.getRoles());

        return Optional.of(profile);
    }
}
