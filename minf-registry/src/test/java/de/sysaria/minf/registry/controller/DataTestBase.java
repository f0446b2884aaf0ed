/*
 * Shared base for the data tests: it starts StandInServers before the Spring context, loads the
 * example data models once through the admin update endpoint, and sends JSON calls with an
 * administrator session cookie. The cookie and the loaded flag are static. The first test that
 * needs them sets them up, and later tests in the same JVM reuse them. await polls a condition for
 * results that show up with a delay, such as search index refreshes and background imports.
 */
package de.sysaria.minf.registry.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.config.GitConfig;
import de.sysaria.minf.stubs.servers.StandInServers;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.http.client.ClientHttpRequestFactorySettings.Redirects;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** The running registry for the data tests: admin session, loading data models, JSON calls. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class DataTestBase {

    static {
        StandInServers.start();
    }

    /**
     * The administrator's session cookie, in "JSESSIONID=value" form. The first call sets it, and
     * every later call from any subclass sends it.
     */
    private static String adminCookie;
    /**
     * Guards the one-time model load; it is static because JUnit makes a new test instance for
     * each test method.
     */
    private static boolean exampleModelsLoaded;

    protected final ObjectMapper mapper = new ObjectMapper();

    @Autowired
    private TestRestTemplate template;
    @Autowired
    private GitConfig gitConfig;
    @LocalServerPort
    protected int port;

    /**
     * Runs before every test but loads the example models only the first time; loadModels calls
     * made by tests themselves are not guarded by this flag.
     */
    @BeforeEach
    void exampleModels() throws Exception {
        if (!exampleModelsLoaded) {
            loadModels(exampleModelsFolder());
            exampleModelsLoaded = true;
        }
    }

    /**
     * Resolves example-models on the test class path to a file system path; getFile works only
     * while the resource is an unpacked directory, not an entry inside a jar.
     */
    protected static Path exampleModelsFolder() throws Exception {
        return new ClassPathResource("example-models").getFile().toPath();
    }

    /** As the README shows it: git.path names a local folder, an administrator starts the update. */
    protected void loadModels(Path folder) throws Exception {
        // The path is switched to the given folder only for this call. The finally block sets it
        // back to null even when the assertion fails, so a later update does not read a temporary
        // folder that has since been deleted.
        gitConfig.setPath(folder.toString());
        try {
            // The update is expected to finish within the request, answering actionStatus DONE
            // rather than starting a background job.
            assertThat(json(call(HttpMethod.POST, "/admin/updateOnlineModels", null)).get("actionStatus").asText()).isEqualTo("DONE");
        } finally {
            gitConfig.setPath(null);
        }
    }

    protected ResponseEntity<String> call(HttpMethod method, String url, String body) {
        return call(method, url, body, MediaType.APPLICATION_JSON);
    }

    protected ResponseEntity<String> call(HttpMethod method, String url, String body, MediaType type) {
        // Signs in lazily by posting the local form client's credentials to /callback without
        // following the redirect. Only the name=value part of the JSESSIONID Set-Cookie header is
        // kept, e.g. "JSESSIONID=abc; Path=/; HttpOnly" becomes "JSESSIONID=abc". get() throws if
        // no such cookie was set, which fails the test.
        if (adminCookie == null) {
            LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("client_name", "local");
            form.add("username", "admin");
            form.add("password", "admin-pass");
            adminCookie = template.withRedirects(Redirects.DONT_FOLLOW).postForEntity("/callback", form, String.class)
                    .getHeaders().get(HttpHeaders.SET_COOKIE).stream().filter(c -> c.startsWith("JSESSIONID="))
                    .map(c -> c.split(";")[0]).findFirst().get();
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(type);
        headers.add(HttpHeaders.COOKIE, adminCookie);
        return template.exchange(url, method, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * Sends no session cookie, so it sees only what an anonymous caller may read.
     */
    protected JsonNode get(String url) throws Exception {
        return json(template.getForEntity(url, String.class));
    }

    protected JsonNode post(String url, String body) throws Exception {
        return json(call(HttpMethod.POST, url, body));
    }

    protected JsonNode json(ResponseEntity<String> r) throws Exception {
        return mapper.readTree(r.getBody());
    }

    /** The search index shows changes after its refresh (about a second); imports run in the background. */
    protected static void await(Check condition) throws Exception {
        // Polls up to 100 times with 200 ms pauses, about 20 seconds in all, and stops as soon as
        // the condition holds. The final assertion evaluates the condition once more, so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.ok(); i++) {
            Thread.sleep(200);
        }
        assertThat(condition.ok()).isTrue();
    }

    /**
     * A condition that may throw checked exceptions, so the lambdas passed to await can make HTTP
     * calls and parse JSON directly.
     */
    protected interface Check {
        boolean ok() throws Exception;
    }
}
