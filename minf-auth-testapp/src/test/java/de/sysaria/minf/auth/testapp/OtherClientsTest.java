/*
 * Starts the test app with the oauth, oidc and saml Spring profiles active. Through MockMvc it
 * checks that each client's login entry points redirect to that client's provider and that the
 * login form offers the extra clients. It also checks how SAML service provider metadata is
 * served, from the file or generated.
 */
package de.sysaria.minf.auth.testapp;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Tests with the OAuth (GitHub), OpenID Connect (stand-in discovery document) and SAML
 * (stand-in client) profiles on.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles({ "oauth", "oidc", "saml" })
class OtherClientsTest {

    @Autowired
    private MockMvc mvc;

    // Passes for any 3xx status whose Location header starts with the target, so the query
    // parameters after the prefix may vary.
    private void redirects(String url, String target) throws Exception {
        mvc.perform(get(url)).andExpect(status().is3xxRedirection())
                .andExpect(header().string("Location", Matchers.startsWith(target)));
    }

    @Test
    void startAndForceLoginRedirectToTheClient() throws Exception {
        // Each row pairs a client name with the start of the URL its login redirects to; the local
        // client goes to its own login form.
        String[][] clients = { { "github", "https://github.com/login/oauth/authorize?" },
                { "oidc", "https://idp.example.org/authorize?" },
                { "saml", "https://idp.example.org/saml/metadata" },
                { "local", "http://localhost:8080/login" } };
        for (String[] c : clients) {
            redirects("/startLogin?client=" + c[0], c[1]);
            // forceLogin takes the client as client_name, startLogin takes it as client.
            redirects("/forceLogin?client_name=" + c[0], c[1]);
        }
        // An unknown client name gives 404.
        mvc.perform(get("/startLogin?client=nobody")).andExpect(status().isNotFound());

        // the login form offers the other clients
        mvc.perform(get("/login")).andExpect(content().string(Matchers.allOf(
                Matchers.containsString("/startLogin?client=github"), Matchers.containsString("OpenID Connect"))));
    }

    @Test
    void samlMetadataAndSamlSignIn() throws Exception {
        // The path is resolved against the working directory.
        String file = Files.readString(Path.of("../stubs/saml/sp-metadata.xml"));
        mvc.perform(get("/saml/metadata/filesystem")).andExpect(content().string(file));
        // The plain metadata URL serves the file while it exists.
        mvc.perform(get("/saml/metadata")).andExpect(content().string(file));
        // Generated metadata differs from the file; it uses the base URL as entity ID and the
        // callback with client_name=saml as the assertion consumer service.
        mvc.perform(get("/saml/metadata/generate")).andExpect(content().contentTypeCompatibleWith("application/xml"))
                .andExpect(content().string(Matchers.allOf(Matchers.not(file),
                        Matchers.containsString("entityID=\"http://localhost:8080/\""),
                        Matchers.containsString("Location=\"http://localhost:8080/callback?client_name=saml\""))));
        mvc.perform(get("/saml/metadata/other")).andExpect(status().isNotFound());

        // A page protected by the SAML client redirects straight to the identity provider.
        redirects("/protected_saml/index", "https://idp.example.org/saml/metadata");
    }
}
