/*
 * Checks username and password credentials from a form login against a fixed array of configured
 * local users, comparing the password with each user's stored hash through the injected
 * PasswordEncoder. validate rejects missing, wrongly typed or blank credentials, asks getProfile
 * for a matching profile and attaches it to the credentials. Both fields must be set through the
 * setters before validate is called. Any CredentialsException raised along the way is logged at
 * info level and rethrown to pac4j.
 */
package de.sysaria.minf.auth.spring.authentication;

import de.sysaria.minf.auth.config.local.LocalUser;

import java.util.HashSet;
import java.util.Optional;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.credentials.authenticator.Authenticator;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.util.CommonHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Custom {@link Credentials} validation via properties defined via
 * {@link LocalUser}
 *
 */
public class LocalUsernamePasswordAuthenticator implements Authenticator {

    private static final Logger log = LoggerFactory
            .getLogger(LocalUsernamePasswordAuthenticator.class);

    /**
     * SecurityConfig sets this only when local login is enabled and leaves it unset otherwise.
     */
    private LocalUser[] localUserConfigurations;
    private PasswordEncoder encoder;

    public Optional<Credentials> validate(CallContext context,
            Credentials credentials) {
        try {
            // The type check also accepts subclasses of UsernamePasswordCredentials.
            if (credentials == null || !UsernamePasswordCredentials.class
                    .isAssignableFrom(credentials.getClass())) {
                throw new CredentialsException(
                        "No or invalid type of credential");
            }
            UsernamePasswordCredentials usernamePasswordCredentials = UsernamePasswordCredentials.class
                    .cast(credentials);
            if (CommonHelper
                    .isBlank(usernamePasswordCredentials.getUsername())) {
                throw new CredentialsException("Username cannot be blank");
            }
            if (CommonHelper
                    .isBlank(usernamePasswordCredentials.getPassword())) {
                throw new CredentialsException("Password cannot be blank");
            }
            CommonProfile profile = getProfile(
                    usernamePasswordCredentials.getUsername(),
                    usernamePasswordCredentials.getPassword());

            if (profile == null) {
                throw new CredentialsException(
                        "Invalid username/password combination");
            }
            // The profile is attached to the credentials object itself, and that same instance is
            // returned, so pac4j picks up the authenticated user from it.
            credentials.setUserProfile(profile);
            return Optional.of(credentials);
        } catch (CredentialsException e) {
            log.info("Local authentication failed: {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Scans users in array order, and the first entry with an exactly equal username decides: a
     * password match builds a profile, and a mismatch throws at once without checking later
     * entries of the same name. Example: with entries alice and bob, "bob" with a wrong password
     * throws. "carol" matches nothing, so null is returned, which validate turns into the same
     * invalid combination message.
     */
    private CommonProfile getProfile(String username, String password) {
        for (LocalUser cnf : localUserConfigurations) {
            if (cnf.getUsername().equals(username)) {
                if (encoder.matches(password, cnf.getPasshash())) {
                    CommonProfile profile = new CommonProfile();
                    profile.setId(username);
                    profile.addAttribute("username", username);
                    // Users configured without roles get an empty role set instead of null.
                    if (cnf.getRoles() == null) {
                        profile.setRoles(new HashSet<>(0));
                    } else {
                        profile.setRoles(cnf.getRoles());
                    }

                    log.info("Local authentication succeeded [{}]",
                            profile.toString());
                    return profile;
                } else {
                    // stop as username found, but password incorrect
                    throw new CredentialsException(
                            "Invalid username/password combination");
                }
            }
        }
        return null;
    }

    public LocalUser[] getLocalUserConfigurations() {
        return localUserConfigurations;
    }

    public PasswordEncoder getEncoder() {
        return encoder;
    }

    public void setLocalUserConfigurations(
            LocalUser[] localUserConfigurations) {
        this.localUserConfigurations = localUserConfigurations;
    }

    public void setEncoder(PasswordEncoder encoder) {
        this.encoder = encoder;
    }
}
