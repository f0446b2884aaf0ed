/*
 * Drives sign-in, the own profile, personal access tokens and user groups through the running
 * registry. Redirects are not followed, so their targets can be checked. Each call carries a
 * session cookie from signIn, a bearer token, or nothing. Sessions are made per test and not
 * cached. The user group repository is also used directly, to set up an assignment that exists
 * before the user signs in. StandInServers is started in the static block, before the Spring
 * context.
 */
package de.sysaria.minf.registry.controller.user;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.model.UserGroup;
import de.sysaria.minf.registry.model.UserGroupAssignment;
import de.sysaria.minf.registry.repository.UserGroupRepository;
import de.sysaria.minf.stubs.servers.StandInServers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.http.client.ClientHttpRequestFactorySettings.Redirects;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** Sign-in, own profile, access tokens and user groups, through the running registry. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class UserControllersTest {

    static {
        StandInServers.start();
    }

    @Autowired
    private TestRestTemplate template;
    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private UserGroupRepository userGroupRepository;

    /**
     * A copy of the injected template that does not follow redirects, made again before each test.
     */
    private TestRestTemplate rest;

    @BeforeEach
    void noRedirects() {
        rest = template.withRedirects(Redirects.DONT_FOLLOW);
    }

    @Test
    void signInAndOutAndAdminOnlyScreens() {
        // The login page offers the local form client that signIn posts to.
        assertThat(rest.getForEntity("/login", String.class).getBody()).contains("name=\"client_name\" value=\"local\"");
        // A wrong password makes signIn return null, because the callback redirects back to
        // /login.
        assertThat(signIn("admin", "wrong")).isNull();
        // changing API calls need a sign-in or a token
        assertThat(call(HttpMethod.POST, "/api/v1/uga", null, "{\"name\":\"x\"}").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(call(HttpMethod.DELETE, "/api/v1/tokens/user/x", null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);

        String user = signIn("user", "user-pass");
        // A signed-in plain user gets 403 on the admin and notes screens, not a redirect to sign
        // in.
        assertThat(call(HttpMethod.GET, "/admin", user, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(call(HttpMethod.GET, "/notes", user, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // /user redirects to the own profile page.
        assertThat(call(HttpMethod.GET, "/user", user, null).getHeaders().getLocation()).hasPath("/user/profile");
        assertThat(call(HttpMethod.GET, "/admin", signIn("admin", "admin-pass"), null).getStatusCode()).isEqualTo(HttpStatus.OK);

        // Logout redirects and ends the session, so the same cookie later leads to startLogin and
        // to 401 on the API.
        assertThat(call(HttpMethod.GET, "/logout", user, null).getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(call(HttpMethod.GET, "/user/profile", user, null).getHeaders().getLocation()).hasPath("/startLogin");
        assertThat(call(HttpMethod.POST, "/api/v1/uga", user, "{\"name\":\"x\"}").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }

    @Test
    void profileShowsAndSavesNamesAndEmail() throws Exception {
        // Profile fields are saved through the API and shown again, both in the JSON item and in
        // the profile page's form.
        String user = signIn("user", "user-pass");
        assertThat(call(HttpMethod.POST, "/api/v1/users/user", user,
                "{\"firstName\":\"Ulla\",\"lastName\":\"Usher\",\"email\":\"ulla@example.org\"}").getStatusCode()).isEqualTo(HttpStatus.OK);
        JsonNode item = json(call(HttpMethod.GET, "/api/v1/users/user", user, null)).get("item");
        assertThat(item.get("username").asText()).isEqualTo("user");
        assertThat(item.get("lastName").asText()).isEqualTo("Usher");
        assertThat(call(HttpMethod.GET, "/user/profile", user, null).getBody()).contains("value=\"ulla@example.org\"");
        // only the own record can be changed
        assertThat(call(HttpMethod.POST, "/api/v1/users/admin", user, "{\"firstName\":\"X\"}").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void accessTokenCreateListRenameDelete() throws Exception {
        String user = signIn("user", "user-pass");
        // Creating a token returns the JWT in uniqueId and the record id in id; the token URL uses
        // the id.
        JsonNode created = json(call(HttpMethod.POST, "/api/v1/tokens/user", user, "{\"name\":\"ci\"}")).get("item");
        String jwt = created.get("uniqueId").asText();
        String tokenUrl = "/api/v1/tokens/user/" + created.get("id").asText();
        // the JWT is shown once: the list leaves it out
        assertThat(json(call(HttpMethod.GET, "/api/v1/tokens/user", user, null)).get("items").toString())
                .contains("\"ci\"").doesNotContain(jwt);
        // The JWT alone, with no session, authorises a changing API call on the user's own record.
        assertThat(bearer(jwt).getStatusCode()).isEqualTo(HttpStatus.OK);

        // Renames the token and sets its expiry; the answer is not checked, but the record is read
        // back below.
        call(HttpMethod.POST, tokenUrl, user, "{\"name\":\"ci2\",\"expires\":\"2030-01-01T00:00:00Z\"}");
        JsonNode renamed = json(call(HttpMethod.GET, tokenUrl, user, null)).get("item");
        assertThat(renamed.get("name").asText()).isEqualTo("ci2");
        assertThat(renamed.get("expires").asText()).startsWith("2030-01-01");

        assertThat(call(HttpMethod.DELETE, tokenUrl, user, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // After deletion, the token record is gone.
        assertThat(call(HttpMethod.GET, tokenUrl, user, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // Another user's token list is forbidden, not empty.
        assertThat(call(HttpMethod.GET, "/api/v1/tokens/admin", user, null).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void userGroupWithAMember() throws Exception {
        String user = signIn("user", "user-pass");
        String name = "group-" + UUID.randomUUID();
        // The first item of the answer carries the unique id that names the group in its URL.
        JsonNode owner = json(call(HttpMethod.POST, "/api/v1/uga", user, "{\"name\":\"" + name + "\"}")).get("items").get(0);
        String groupUrl = "/api/v1/uga/" + owner.get("uniqueId").asText();
        assertThat(json(call(HttpMethod.POST, groupUrl, user, "{\"name\":\"" + name + "-2\"}")).get("items").get(0).get("name").asText())
                .isEqualTo(name + "-2");

        // The new member comes back as the second item of the answer.
        JsonNode member = json(call(HttpMethod.POST, groupUrl + "/user", user,
                "{\"username\":\"admin\",\"writeAccess\":true,\"expirationString\":\"2030-06-30\"}")).get("items").get(1);
        // The expiration comes back in the same string form it was sent in.
        assertThat(member.get("expirationString").asText()).isEqualTo("2030-06-30");
        String admin = signIn("admin", "admin-pass");
        assertThat(groupsOf(admin)).contains(name + "-2");

        // update: read access only, so the member may no longer rename
        call(HttpMethod.POST, groupUrl + "/user", user, "{\"username\":\"admin\",\"writeAccess\":false,\"assignmentUniqueId\":\""
                + member.get("assignmentUniqueId").asText() + "\"}");
        // With read access only, admin's rename is answered with 404, not 403.
        assertThat(call(HttpMethod.POST, groupUrl, admin, "{\"name\":\"taken\"}").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        call(HttpMethod.DELETE, groupUrl + "/user/" + member.get("assignmentUniqueId").asText(), user, null);
        assertThat(groupsOf(admin)).doesNotContain(name + "-2");
        // Once removed from the group, admin cannot find it to delete it; the owner can.
        assertThat(call(HttpMethod.DELETE, groupUrl, admin, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(json(call(HttpMethod.DELETE, groupUrl, user, null)).get("action").asText()).isEqualTo("DELETED");
        assertThat(groupsOf(user)).doesNotContain(name + "-2");
    }

    @Test
    void signInLinksAssignmentsMadeBeforeTheUserSignedIn() throws Exception {
        // The assignment names only a username, and the group's owner id belongs to no user;
        // saving it through the repository bypasses the API.
        UserGroup ug = new UserGroup();
        ug.setName("pending-" + UUID.randomUUID());
        ug.setOwnerUniqueId("someone");
        UserGroupAssignment uga = new UserGroupAssignment();
        uga.setUsername("admin");
        ug.setUserGroupAssignments(new ArrayList<>(List.of(uga)));
        userGroupRepository.save(ug);

        // Signing in as admin links the pending assignment, so the group appears in admin's list;
        // it is then deleted so no group is left behind.
        assertThat(groupsOf(signIn("admin", "admin-pass"))).contains(ug.getName());
        userGroupRepository.delete(ug);
    }

    /** Signs in through the local form client; the session cookie, or null when refused. */
    private String signIn(String username, String password) {
        // Posts the local form to /callback; the answer is expected to be a redirect, and a
        // Location path of /login means the sign-in was refused.
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("client_name", "local");
        form.add("username", username);
        form.add("password", password);
        ResponseEntity<String> r = rest.postForEntity("/callback", form, String.class);
        if (r.getHeaders().getLocation().getPath().equals("/login")) {
            return null;
        }
        // Keeps only the name=value part of the JSESSIONID cookie; get() throws if no such cookie
        // was set.
        return r.getHeaders().get(HttpHeaders.SET_COOKIE).stream().filter(c -> c.startsWith("JSESSIONID="))
                .map(c -> c.split(";")[0]).findFirst().get();
    }

    private ResponseEntity<String> call(HttpMethod method, String url, String cookie, String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Without a cookie, the call is made anonymously.
        if (cookie != null) {
            headers.add(HttpHeaders.COOKIE, cookie);
        }
        return rest.exchange(url, method, new HttpEntity<>(body, headers), String.class);
    }

    private ResponseEntity<String> bearer(String jwt) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Sends the same profile body as the profile test, authorised only by the bearer token.
        headers.setBearerAuth(jwt);
        return rest.exchange("/api/v1/users/user", HttpMethod.POST,
                new HttpEntity<>("{\"firstName\":\"Ulla\",\"lastName\":\"Usher\",\"email\":\"ulla@example.org\"}", headers), String.class);
    }

    /**
     * The names of the groups the signed-in user sees, as the list's toString, e.g. "[group-a,
     * pending-b]"; contains and doesNotContain then match names as substrings.
     */
    private String groupsOf(String cookie) throws Exception {
        return json(call(HttpMethod.GET, "/api/v1/uga", cookie, null)).get("items").findValuesAsText("name").toString();
    }

    private JsonNode json(ResponseEntity<String> r) throws Exception {
        return mapper.readTree(r.getBody());
    }
}
