/*
 * Builds the application's AuthProfile from the SAML2Profile that pac4j placed in the credentials.
 * The profile gets the client name and issuer, a linked ID and username, external roles read from
 * a SAML attribute, and name and email attributes. The PermissionConverter, built once per client
 * in the constructor, then turns those external roles into internal roles and a level. External
 * roles must be assigned before mapping, because the converter reads them, and the closing
 * assertions reject a profile lacking a linked ID, issuer or username.
 */
package de.sysaria.minf.auth.profile.creator;

import de.sysaria.minf.auth.Constants;
import de.sysaria.minf.auth.config.BaseSecurityConfig;
import de.sysaria.minf.auth.profile.AuthProfile;
import de.sysaria.minf.auth.profile.AuthProfileDefinition;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.core.profile.creator.ProfileCreator;
import org.pac4j.saml.client.SAML2Client;
import org.pac4j.saml.config.SAML2Configuration;
import org.pac4j.saml.profile.SAML2Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

@Data
public class SamlProfileCreator implements ProfileCreator {

    private static final Logger log = LoggerFactory.getLogger(SamlProfileCreator.class);

    private final PermissionConverter permissionConverter;
    private final SAML2Configuration configuration;
    private final SAML2Client client;
    protected final AuthProfileDefinition authProfileDefinition = new AuthProfileDefinition();

    public SamlProfileCreator(SAML2Configuration configuration,
                              SAML2Client client,
                              BaseSecurityConfig securityConfig
    ) {
        this.configuration = configuration;
        this.client = client;
        // The converter is bound to this client's name, so only role mappings keyed by that name
        // are applied.
        permissionConverter = new PermissionConverter(client.getName(), securityConfig.getPermissionDefinitions());
    }

    @Override
    public Optional<UserProfile> create(CallContext ctx, Credentials credentials) {
        var saml2Profile = credentials.getUserProfile();
        // Null or non-SAML profiles yield an empty result instead of an error.
        if (saml2Profile != null && SAML2Profile.class.isAssignableFrom(saml2Profile.getClass())) {
            var sourceProfile = (SAML2Profile) saml2Profile;
            var profile = (AuthProfile) authProfileDefinition.newProfile();
            profile.setClientName(client.getName());
            profile.setIssuer(sourceProfile.getIssuerEntityID());

            setLinkedIdAndUsername(profile, sourceProfile);

            assignExternalRoles(profile, sourceProfile);
            profile.addAttribute("family_name", sourceProfile.getFamilyName());
            profile.addAttribute("first_name", sourceProfile.getFirstName());
            profile.addAttribute("email", sourceProfile.getEmail());
            profile.addAttribute("display_name", sourceProfile.getDisplayName());

            permissionConverter.mapAndAssignRoles(profile);

            // Spring's Assert throws IllegalArgumentException, so a missing value fails the call
            // rather than returning an empty result.
            Assert.notNull(profile.getLinkedId(), "LinkedID must be present in AuthProfile");
            Assert.notNull(profile.getIssuer(), "Issuer must be present in AuthProfile");
            Assert.notNull(profile.getUsername(), "Username must be present in AuthProfile");

            return Optional.ofNullable(profile);
        } else {
            return Optional.empty();
        }
    }

    /**
     * A non-empty SAML username becomes a persistent linked ID; otherwise the profile ID is used
     * and treated as transient unless the recorded NameID format names a different format.
     */
    private void setLinkedIdAndUsername(AuthProfile profile, SAML2Profile sourceProfile) {
        if (sourceProfile.getUsername() != null
                && !sourceProfile.getUsername().isEmpty()) {
            profile.setLinkedId(sourceProfile.getUsername());
            profile.addAttribute("username", sourceProfile.getUsername());
            profile.setLinkedIdTransient(false);
        } else {
            var transientId = true;
            profile.setLinkedId(sourceProfile.getId());
            profile.addAttribute("username", sourceProfile.getId());
            try {
                if (sourceProfile.getAuthenticationAttributes().containsKey("samlNameIdFormat")) {
                    transientId = sourceProfile.getAuthenticationAttribute("samlNameIdFormat", String.class)
                            .equals(Constants.URN_SAML2_NAMEID_TRANSIENT);
                }
            } catch (Exception e) {
                // Any failure while reading or comparing the format, including a null value, keeps
                // the transient default.
                log.error("Failed to detect and process nameId format, assuming transient ID", e);
            }
            profile.setLinkedIdTransient(transientId);
        }
    }

    /**
     * Merges the external-roles attribute into any existing roles without duplicates, keeping
     * order; for example, existing [a] plus [a, b] gives [a, b]. A value that is not a List throws
     * and is only logged, leaving the roles unchanged.
     */
    private void assignExternalRoles(AuthProfile profile, SAML2Profile samlProfile) {
        try {
            List<String> memberOfs = (List<String>) samlProfile.getAttribute(Constants.ATTRIBUTE_EXTERNAL_ROLES);
            if (memberOfs == null || memberOfs.isEmpty()) return;

            if (profile.getExternalRoles() != null) {
                for (var memberOf : memberOfs) {
                    if (!profile.getExternalRoles().contains(memberOf)) {
                        profile.getExternalRoles().add(memberOf);
                    }
                }
            } else {
                profile.setExternalRoles(new LinkedHashSet<>(memberOfs));
            }
        } catch (Exception e) {
            log.warn("Unable to map memberOf attribute to external roles of the profile", e);
        }
    }
}
