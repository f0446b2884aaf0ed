/*
 * Builds a SecurityConfig by hand, without a Spring context, and drives the pac4j clients it
 * creates directly. setUp turns on local login with one admin whose password is BCrypt-hashed on
 * the fly, turns on REST access, sets the salt and maps ROLE_ADMINISTRATOR from the local
 * authorizer to the admin permission set at level 100. The login helper runs the first form
 * client's authenticator and then its profile creator; the JWT tests sign a token from the
 * resulting profile's claims and read it back through the header client.
 */
package de.sysaria.minf.auth.spring.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.sysaria.minf.auth.config.PermissionDefinition;
import de.sysaria.minf.auth.config.local.LocalUser;
import de.sysaria.minf.auth.profile.AuthProfile;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pac4j.core.client.DirectClient;
import org.pac4j.core.client.IndirectClient;
import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.core.credentials.UsernamePasswordCredentials;
import org.pac4j.core.exception.CredentialsException;
import org.pac4j.jee.context.JEEContext;
import org.pac4j.jee.context.session.JEESessionStore;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Local login and JWT access through the clients as SecurityConfig builds them.
 */
class SecurityConfigTest {

    /**
     * JUnit creates a fresh test instance per method, so each test gets its own config and its own
     * request.
     */
    private final SecurityConfig securityConfig = new SecurityConfig();
    private MockHttpServletRequest request = new MockHttpServletRequest();

    @BeforeEach
    void setUp() {
        LocalUser admin = new LocalUser();
        admin.setUsername("admin");
        // The hash is made at run time, so the login really runs the BCrypt comparison against
        // "secret".
        admin.setPasshash(new BCryptPasswordEncoder().encode("secret"));
        admin.setRoles(Set.of("ROLE_ADMINISTRATOR"));
        securityConfig.getLocal().setEnabled(true);
        // The role mappings below are keyed by this same name, "local".
        securityConfig.getLocal().setAuthorizerName("local");
        securityConfig.getLocal().setUsers(new LocalUser[] { admin });
        securityConfig.getRest().setEnabled(true);
        // The salt signs the JWTs; jwtWithWrongSecretIsRejected shows that tokens from a config
        // with another salt fail validation.
        securityConfig.setSalt("0123456789abcdef0123456789abcdef");

        PermissionDefinition definition = new PermissionDefinition();
        definition.setPermissionSet("admin");
        definition.setLevel(100);
        definition.setRoleMappings(Map.of("local", Set.of("ROLE_ADMINISTRATOR")));
        securityConfig.setPermissionDefinitions(List.of(definition));
    }

    private CallContext ctx() {
        return new CallContext(new JEEContext(request, new MockHttpServletResponse()), new JEESessionStore());
    }

    /**
     * validate throws CredentialsException on bad input, which the rejection test relies on; a
     * valid result goes through the profile creator, whose profile is cast to AuthProfile.
     */
    private AuthProfile login(String username, String password) throws Exception {
        IndirectClient formClient = securityConfig.getFormClients().get(0).getClient();
        Credentials credentials = formClient.getAuthenticator()
                .validate(ctx(), new UsernamePasswordCredentials(username, password)).get();
        return (AuthProfile) formClient.getProfileCreator().create(ctx(), credentials).get();
    }

    @Test
    void localLoginChecksBCryptHashAndMapsRoles() throws Exception {
        AuthProfile profile = login("admin", "secret");

        assertEquals("admin", profile.getId());
        // The configured role is kept and the admin permission set adds ADMIN, together with level
        // 100.
        assertEquals(Set.of("ROLE_ADMINISTRATOR", "ADMIN"), profile.getRoles());
        assertEquals(100, profile.getLevel());
    }

    @Test
    void localLoginRejectsWrongPasswordUnknownUserAndBlankFields() {
        assertThrows(CredentialsException.class, () -> login("admin", "wrong"));
        assertThrows(CredentialsException.class, () -> login("nobody", "secret"));
        assertThrows(CredentialsException.class, () -> login("admin", ""));
        // A blank user name is rejected just like an empty password.
        assertThrows(CredentialsException.class, () -> login(" ", "secret"));
    }

    @Test
    void jwtIssuedForProfileIsReadBackIntoSameProfile() throws Exception {
        AuthProfile profile = login("admin", "secret");
        // The header client reads the token from a request header named token.
        request.addHeader("token", securityConfig.jwtGenerator().generate(profile.getClaims()));

        DirectClient headerClient = securityConfig.headerClient().get();
        CallContext ctx = ctx();
        Credentials credentials = headerClient.getCredentials(ctx)
                .flatMap(c -> headerClient.validateCredentials(ctx, c)).get();
        AuthProfile restored = assertInstanceOf(AuthProfile.class, headerClient.getUserProfile(ctx, credentials).get());

        assertEquals("admin", restored.getId());
        assertEquals(profile.getRoles(), restored.getRoles());
        assertEquals(100, restored.getLevel());
        // External roles come back from the token as a set, equal to the user's configured roles.
        assertEquals(Set.of("ROLE_ADMINISTRATOR"), restored.getExternalRoles());
        assertEquals("headerClient", restored.getClientName());
    }

    @Test
    void jwtWithWrongSecretIsRejected() throws Exception {
        SecurityConfig other = new SecurityConfig();
        other.setSalt("fedcba9876543210fedcba9876543210");
        request.addHeader("token", other.jwtGenerator().generate(login("admin", "secret").getClaims()));

        DirectClient headerClient = securityConfig.headerClient().get();
        CallContext ctx = ctx();
        // A token with a bad signature yields an empty Optional instead of an exception.
        assertEquals(true, headerClient.getCredentials(ctx).flatMap(c -> headerClient.validateCredentials(ctx, c)).isEmpty());
    }
}
