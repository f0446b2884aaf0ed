/*
 * Starts the whole test app with its shipped settings and drives it through MockMvc, checking open
 * pages, the form login and its errors, role-based access, JWT access to the REST endpoints,
 * logout and the absence of SAML metadata. The login helper first hits a protected page so pac4j
 * stores it as the target and redirects to the login form, then posts the credentials to the
 * callback and returns the session that results. The Spring context is shared by all tests, and
 * every sign-in starts from a fresh session.
 */
package de.sysaria.minf.auth.testapp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import de.sysaria.minf.auth.spring.mvc.model.AuthPojo;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.pac4j.core.config.Config;
import org.pac4j.jee.context.JEEContext;
import org.pac4j.jee.context.session.JEESessionStore;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Tests with the settings as shipped (local sign-in and REST access on).
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalSignInTest {

    private static final String LOGIN = "http://localhost:8080/login";

    @Autowired
    private MockMvc mvc;

    /**
     * The pac4j configuration, used in the logout test to reach the profile manager directly.
     */
    @Autowired
    private Config config;

    private MockHttpSession login(String username, String password) throws Exception {
        MockHttpSession session = new MockHttpSession();
        mvc.perform(get("/protected/index").session(session)).andExpect(redirectedUrl(LOGIN));
        // pac4j renews the session on login
        return (MockHttpSession) mvc.perform(post("/callback").session(session).param("client_name", "local")
                .param("username", username).param("password", password))
                .andExpect(redirectedUrl("http://localhost/protected/index")).andReturn().getRequest().getSession(false);
    }

    @Test
    @Order(1)
    void openPagesRenderHomeFromTheFirstRequest() throws Exception {
        // Both pages render home for an anonymous visitor: no user id, the local client offered
        // and the "Not signed in" text.
        for (String page : new String[] { "/", "/unprotected/index" }) {
            mvc.perform(get(page)).andExpect(status().isOk()).andExpect(view().name("home"))
                    .andExpect(model().attribute("request", page))
                    .andExpect(model().attribute("userId", Matchers.nullValue()))
                    .andExpect(model().attribute("clients", Matchers.hasItem("local")))
                    .andExpect(content().string(Matchers.containsString("Not signed in")));
        }
    }

    @Test
    void formLoginShowsProfileOrReturnsToFormWithError() throws Exception {
        // The login form posts to the absolute callback URL and names the local client.
        mvc.perform(get("/login")).andExpect(view().name("login"))
                .andExpect(model().attribute("callbackUrl", "http://localhost:8080/callback"))
                .andExpect(model().attribute("clientName", "local"));

        // One local login leaves exactly one profile in the session.
        MockHttpSession session = login("user", "user-pass");
        mvc.perform(get("/protected/index").session(session)).andExpect(status().isOk())
                .andExpect(model().attribute("userId", "user"))
                .andExpect(model().attribute("profiles", Matchers.hasSize(1)))
                .andExpect(content().string(Matchers.containsString("Signed in as <b>user</b>")));

        // Both a wrong and an empty password redirect back to the form, carrying the user name and
        // the exception's simple class name as query parameters.
        for (String password : new String[] { "wrong", "" }) {
            mvc.perform(post("/callback").param("client_name", "local").param("username", "user")
                    .param("password", password))
                    .andExpect(redirectedUrl(LOGIN + "?username=user&error=CredentialsException"));
        }
        // The form turns the error parameter into a visible message.
        mvc.perform(get("/login").param("username", "user").param("error", "CredentialsException"))
                .andExpect(content().string(Matchers.containsString("Login failed: CredentialsException")));
    }

    @Test
    void adminPageOnlyForTheAdministrator() throws Exception {
        // A signed-in user without the role gets 403 rather than a redirect to the login form.
        mvc.perform(get("/localadmin/index").session(login("user", "user-pass"))).andExpect(status().isForbidden());

        MockHttpSession admin = login("admin", "admin-pass");
        // The admin page puts the sign-in state into the model under auth.
        AuthPojo auth = (AuthPojo) mvc.perform(get("/localadmin/index").session(admin)).andExpect(status().isOk())
                .andReturn().getModelAndView().getModel().get("auth");
        assertThat(auth.getRoles()).contains("ROLE_ADMINISTRATOR");
        assertThat(auth.getLevel()).isEqualTo(100);
    }

    @Test
    void jwtOpensTheRestEndpoints() throws Exception {
        // The JWT page, opened while signed in as admin, puts a freshly issued token into the
        // model.
        String token = (String) mvc.perform(get("/protected/jwt").session(login("admin", "admin-pass")))
                .andExpect(view().name("jwt")).andReturn().getModelAndView().getModel().get("token");
        assertThat(token).isNotBlank();

        // The same token is accepted as a bearer header, a token header and a token query
        // parameter; a missing or altered token gets 401.
        mvc.perform(get("/rest/get").header("Authorization", "Bearer " + token))
                .andExpect(status().isOk()).andExpect(jsonPath("$[0].id").value("admin"));
        mvc.perform(get("/rest/get").header("token", token)).andExpect(status().isOk());
        mvc.perform(get("/rest/get").param("token", token)).andExpect(status().isOk());
        mvc.perform(get("/rest/get")).andExpect(status().isUnauthorized());
        mvc.perform(get("/rest/get").header("token", token + "x")).andExpect(status().isUnauthorized());

        // rest2 lets GET through without a token and returns an empty list, but POST requires the
        // token.
        mvc.perform(get("/rest2/get")).andExpect(status().isOk()).andExpect(content().json("[]"));
        mvc.perform(post("/rest2/post")).andExpect(status().isUnauthorized());
        mvc.perform(post("/rest2/post").header("Authorization", "Bearer " + token)).andExpect(status().isOk());
    }

    @Test
    void logoutAsksForLoginAgain(CapturedOutput output) throws Exception {
        MockHttpSession session = login("admin", "admin-pass");
        // The url parameter sets where logout redirects.
        mvc.perform(get("/logout").session(session).param("url", "/unprotected/index"))
                .andExpect(redirectedUrl("/unprotected/index"));
        mvc.perform(get("/protected/index").session(session)).andExpect(redirectedUrl(LOGIN));

        // removing the profiles alone signs out too, as pac4j's session logout handler does it
        MockHttpSession kept = login("user", "user-pass");
        // A bare mock request carrying the kept session lets the profile manager work on that
        // session outside MockMvc.
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setSession(kept);
        config.getProfileManagerFactory().apply(new JEEContext(request, new MockHttpServletResponse()),
                new JEESessionStore()).removeProfiles();
        mvc.perform(get("/protected/index").session(kept)).andExpect(redirectedUrl(LOGIN));

        // the handler logs the login and the logout
        assertThat(output).contains("User has logged in: admin", "User has logged out: admin");
    }

    @Test
    void noSamlMetadataWhileSamlIsOff() throws Exception {
        // With SAML off in the shipped settings, the metadata endpoint does not exist.
        mvc.perform(get("/saml/metadata")).andExpect(status().isNotFound());
    }
}
