/*
 * Runs the whole application on a random port and drives its screens and JSON endpoints over HTTP
 * as a signed-in admin. Before each test the "scr_book" definition is stored and its index ensured
 * when absent, and a session cookie is fetched once and shared by all tests. Requests go through
 * call(), which sends JSON with the cookie and optionally one header set to "true". submit() uses
 * that header to pick validate, draft, template or publish. page() demands 200 and returns the
 * HTML, and json() parses a body. The last test calls two view helper beans directly instead of
 * going over HTTP.
 */
package de.sysaria.minf.registry.view;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.os.repository.OsEntityRepository;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.view.helper.PropertyViewItemCombiner;
import de.sysaria.minf.registry.view.model.PropertyViewItem;
import de.sysaria.minf.registry.view.model.SimplePropertyViewItem;
import de.sysaria.minf.stubs.servers.StandInServers;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.http.client.ClientHttpRequestFactorySettings.Redirects;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/** The screens and the calls their buttons make, signed in as admin. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ScreensTest {

    static {
        // A static initializer, so it runs once, when the test class is initialized.
        StandInServers.start();
    }

    /**
     * Properties sit at top level without blocks: mandatory text "title", int "pages", multiple
     * text "keyword" and a multiple nested "edition" list with an int "year".
     */
    private static final String DEF = "{\"entity\":\"scr_book\",\"name\":\"Book\",\"primary\":true,\"properties\":["
            + "{\"field\":\"title\",\"type\":\"text\",\"mandatory\":true},{\"field\":\"pages\",\"type\":\"int\"},"
            + "{\"field\":\"keyword\",\"type\":\"text\",\"multiple\":true},"
            + "{\"field\":\"edition\",\"multiple\":true,\"properties\":[{\"field\":\"year\",\"type\":\"int\"}]}]}";

    /**
     * Static because JUnit makes a new instance per test; the sign-in thus happens once and every
     * later request reuses the session.
     */
    private static String cookie;

    @Autowired
    private TestRestTemplate template;
    @Autowired
    private ObjectMapper mapper;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private EntityDefinitionService entityDefinitionService;
    @Autowired
    private OsEntityRepository osEntityRepository;
    @Autowired
    private EntityService entityService;
    @Autowired
    private PropertyViewItemCombiner propertyViewItemCombiner;
    @Autowired
    private PropertyDefinitionHelper propertyDefinitionHelper;
    @LocalServerPort
    private int port;

    /**
     * Redirects are not followed, so 302 answers and their Location headers stay visible to the
     * admin and source tests.
     */
    private TestRestTemplate rest;

    @BeforeEach
    void definitionAndSignIn() throws Exception {
        rest = template.withRedirects(Redirects.DONT_FOLLOW);
        // Checking first keeps the setup to a single save even though it runs before every test.
        if (entityDefinitionService.findCurrentByName("scr_book") == null) {
            // as the migrations import a definition file
            mongoTemplate.save(mapper.readValue(DEF, EntityDefinition.class));
            // Saving straight to Mongo skips any index setup the regular path might do, so the
            // entity index is ensured by hand.
            osEntityRepository.ensureIndexExists("scr_book");
        }
        if (cookie == null) {
            LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("username", "admin");
            form.add("password", "admin-pass");
            // Takes the first Set-Cookie header starting with JSESSIONID= and keeps only the
            // name=value part before the first ";", which is the form a Cookie request header
            // needs; get() throws if the sign-in sets no such cookie.
            cookie = rest.postForEntity("/callback?client_name=local", form, String.class).getHeaders()
                    .get(HttpHeaders.SET_COOKIE).stream().filter(c -> c.startsWith("JSESSIONID="))
                    .map(c -> c.split(";")[0]).findFirst().get();
        }
    }

    @Test
    void entityFormValidatesSavesAndOpensAgain() throws Exception {
        String form = page("/entity/new/scr_book/");
        // Multiple fields are named by indexed path ("keyword[0]"), and the nested list is marked
        // by data-path.
        assertThat(form).contains("name=\"_entity\" value=\"scr_book\"", "name=\"title\"", "name=\"pages\"",
                "name=\"keyword[0]\"", "data-path=\"edition\"", "Entity-Save-Template");

        // an empty mandatory field and a text in an integer field are reported
        ResponseEntity<String> invalid = submit(null, "Entity-Validate-Only", "[{\"name\":\"_entity\",\"value\":\"scr_book\"},"
                + "{\"name\":\"title\",\"value\":\"\"},{\"name\":\"pages\",\"value\":\"many\"}]");
        assertThat(invalid.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        // findValuesAsText collects every "message" at any depth of errorDetails, one per broken
        // field.
        assertThat(mapper.readTree(invalid.getBody()).get("errorDetails").findValuesAsText("message"))
                .containsExactlyInAnyOrder("This field is mandatory", "Must be an integer");

        // A random title lets the assertions match only this entity, whatever earlier runs left
        // behind.
        String title = "Screens " + UUID.randomUUID();
        // With no entity id the submit creates; with one, as further down, it updates.
        JsonNode draft = json(submit(null, "Entity-Save-Draft", "[{\"name\":\"_entity\",\"value\":\"scr_book\"},"
                + "{\"name\":\"title\",\"value\":\"" + title + "\"},{\"name\":\"keyword[0]\",\"value\":\"alpha\"},"
                + "{\"name\":\"edition[0].year\",\"value\":\"1901\"}]"));
        assertThat(draft.get("action").asText()).isEqualTo("CREATED");
        String id = draft.get("item").get("entityId").asText();
        // The reopened page shows the saved values at their indexed names and the draft state.
        assertThat(page("/entity/" + id + "/")).contains("value=\"" + title + "\"", "name=\"keyword[0]\" value=\"alpha\"",
                "name=\"edition[0].year\" value=\"1901\"", "(draft)");

        // a further edition part comes from the includes route
        assertThat(page("/entity/" + id + "/includes/scr_book.edition?path=edition[1]")).contains("name=\"edition[1].year\"");

        JsonNode published = json(submit(id, "Entity-Save-Published", "[{\"name\":\"_entity\",\"value\":\"scr_book\"},"
                + "{\"name\":\"title\",\"value\":\"" + title + "\"}]"));
        assertThat(published.get("action").asText()).isEqualTo("UPDATED");
        assertThat(page("/entity/" + id + "/")).contains("(published)");

        HttpHeaders html = new HttpHeaders();
        html.setAccept(List.of(MediaType.TEXT_HTML));
        // With Accept text/html and an unknown id, the test expects an HTML error page for 404
        // instead of JSON.
        assertThat(rest.exchange("/entity/" + UUID.randomUUID() + "/", HttpMethod.GET, new HttpEntity<>(html), String.class).getBody())
                .contains("<h1><span>Error</span> <span>404</span></h1>");
    }

    @Test
    void draftsAndTemplatesAreListed() throws Exception {
        String title = "Screens " + UUID.randomUUID();
        String body = "[{\"name\":\"_entity\",\"value\":\"scr_book\"},{\"name\":\"title\",\"value\":\"" + title + "\"}]";
        String draftId = json(submit(null, "Entity-Save-Draft", body)).get("item").get("entityId").asText();
        // The template is saved from the draft's id with the same body, and the listings below
        // keep the two apart.
        String templateId = json(submit(draftId, "Entity-Save-Template", body)).get("item").get("entityId").asText();

        assertThat(page("/drafts/")).contains("/api/v1/drafts/");
        assertThat(page("/templates/")).contains("/api/v1/templates/");
        assertThat(json(rest.getForEntity("/api/v1/drafts/", String.class)).get("items").findValuesAsText("entityId"))
                .contains(draftId).doesNotContain(templateId);
        JsonNode templates = json(rest.getForEntity("/api/v1/templates/", String.class)).get("items");
        assertThat(templates.findValuesAsText("entityId")).contains(templateId).doesNotContain(draftId);
        // Template items carry a "_display" field holding the title.
        assertThat(templates.findValuesAsText("_display")).contains(title);
    }

    @Test
    void sourceScreenValidatesAndImports() throws Exception {
        // A published book is needed first, since its JSON answer is the data the source points
        // at.
        String bookId = json(submit(null, "Entity-Save-Published", "[{\"name\":\"_entity\",\"value\":\"scr_book\"},"
                + "{\"name\":\"title\",\"value\":\"Screens " + UUID.randomUUID() + "\"}]")).get("item").get("entityId").asText();
        // The source entity is built and saved through the service, not through the form.
        Entity source = new Entity();
        source.setEntityId(UUID.randomUUID().toString());
        source.setDefinitionName("_source");
        source.setDefinitionVersion(1);
        source.set("short_title", "Screens source");
        // the registry's own answer for a book serves as the data
        source.set("url", "http://localhost:" + port + "/api/v1/e/" + bookId);
        source.set("format", "JSON");
        source.set("target_entity", "scr_book");
        entityService.save(source);
        String id = source.getEntityId();

        // A source opened on the generic entity route redirects to its own screen; only visible
        // because redirects are not followed.
        assertThat(rest.getForEntity("/entity/" + id + "/", String.class).getHeaders().getLocation().getPath())
                .isEqualTo("/_source/" + id + "/");
        assertThat(page("/_source/" + id + "/")).contains("Screens source", "runImport('validate')", "runImport('import')");
        // Both actions are only checked to start, not to finish.
        for (String action : new String[] { "validate", "import" }) {
            JsonNode r = json(call(HttpMethod.POST, "/api/v1/e/scr_book/" + action, "{\"sourceEntityId\":\"" + id + "\"}", null));
            assertThat(r.get("actionStatus").asText()).isEqualTo("STARTED");
        }
    }

    @Test
    void adminPageRebuildsTheIndices() throws Exception {
        // getForEntity sends no cookie, so the admin page answers with a redirect.
        assertThat(rest.getForEntity("/admin", String.class).getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(page("/admin")).contains("run('recreateEntityIndex')", "run('recreateVocabularyEntryIndex')",
                "run('refreshRelatedEntityCache')", "run('clearRelatedEntityCaches')");

        // The UUID without hyphens gives one unbroken token, so the search can match this entity
        // only.
        String word = "w" + UUID.randomUUID().toString().replace("-", "");
        submit(null, "Entity-Save-Published", "[{\"name\":\"_entity\",\"value\":\"scr_book\"},{\"name\":\"title\",\"value\":\"" + word + "\"}]");
        // The four admin actions run as posts and each must report that it started.
        for (String action : new String[] { "recreateEntityIndex", "recreateVocabularyEntryIndex", "refreshRelatedEntityCache", "clearRelatedEntityCaches" }) {
            assertThat(json(call(HttpMethod.POST, "/admin/" + action, null, null)).get("actionStatus").asText()).isEqualTo("STARTED");
        }
        // the rebuilt index finds the entity (after the index refresh)
        for (int i = 0; i < 50 && search(word) == 0; i++) {
            Thread.sleep(200);
        }
        // Exactly one hit, since the word is unique to this entity.
        assertThat(search(word)).isEqualTo(1);
    }

    @Test
    void noteRoundTrip() throws Exception {
        assertThat(page("/notes/forms/edit")).contains("data-lang=\"en\"", "saveNote()");
        String name = "Note " + UUID.randomUUID();
        JsonNode created = json(call(HttpMethod.POST, "/notes/note", "{\"name\":\"" + name + "\",\"enabled\":true,"
                + "\"localDisplayDate\":\"2027-01-05\",\"localizedTexts\":{\"en\":\"Down on Monday\"}}", null));
        assertThat(created.get("action").asText()).isEqualTo("CREATED");
        // Notes are addressed by their uniqueId in later calls.
        String id = created.get("item").get("uniqueId").asText();
        assertThat(page("/notes")).contains(name, "2027-01-05", "en: Down on Monday");

        // an emptied display date is taken as no date
        assertThat(json(call(HttpMethod.POST, "/notes/note/" + id, "{\"name\":\"" + name + " edited\",\"enabled\":false,"
                + "\"localDisplayDate\":null,\"localizedTexts\":{\"en\":\"Later\"}}", null)).get("action").asText()).isEqualTo("UPDATED");
        assertThat(page("/notes/forms/edit/" + id)).contains("value=\"" + name + " edited\"", ">Later</textarea>");

        // Removed through DELETE, after which the list must no longer show the name.
        call(HttpMethod.DELETE, "/notes/note/" + id, null, null);
        assertThat(page("/notes")).doesNotContain(name);
    }

    @Test
    void viewHelpersKeepEachFieldsLanguagesAndSkipPaddedLists() throws Exception {
        // two multilingual fields of one block, each with its own languages
        EntityDefinition ed = mapper.readValue("{\"entity\":\"scr_lang\",\"name\":\"Lang\",\"properties\":["
                + "{\"field\":\"motto\",\"type\":\"text\",\"multilang\":[\"de\"]},"
                + "{\"field\":\"blurb\",\"type\":\"text\",\"multilang\":[\"en\",\"fr\"]}]}", EntityDefinition.class);
        // No entities are passed, so the items come from the definition alone; items.get(1) is
        // "blurb".
        List<PropertyViewItem> items = propertyViewItemCombiner.getFromDefinitionAndEntity(ed.getAllProperties(), List.of());
        // "blurb" lists only its own "en" and "fr", not the "de" of "motto" in the same block.
        assertThat(((SimplePropertyViewItem) items.get(1)).getLangPropertyViewItem().getVocabularyEntries())
                .extracting(VocabularyEntry::getKey).containsExactlyInAnyOrder("en", "fr");

        // an indexed set leaves the first nested list empty (null)
        Entity e = new Entity();
        // The entity has no definition; setting index 1 leaves the first "edition" list as null.
        e.set("edition[1].year", "1901");
        // The helper has to pass over the null list while leaving the set value in place.
        propertyDefinitionHelper.removeDefinitionsFromEntity(e);
        assertThat(e.get("edition[1].year").getValue().asText()).isEqualTo("1901");
    }

    private int search(String word) throws Exception {
        // Returns the "size" field of the answer, the number of hits for the word.
        return json(call(HttpMethod.POST, "/api/v1/e/scr_book/search", "{\"query\":\"" + word + "\"}", null)).get("size").asInt();
    }

    private ResponseEntity<String> submit(String entityId, String header, String body) {
        // The entity id, when given, is appended as a path segment; the header names the submit
        // action.
        return call(HttpMethod.POST, "/api/v1/e/submitFormData" + (entityId == null ? "" : "/" + entityId), body, header);
    }

    /**
     * trueHeader, when not null, is sent as a header with value "true"; the cookie is sent on
     * every call.
     */
    private ResponseEntity<String> call(HttpMethod method, String url, String body, String trueHeader) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add(HttpHeaders.COOKIE, cookie);
        if (trueHeader != null) {
            headers.add(trueHeader, "true");
        }
        return rest.exchange(url, method, new HttpEntity<>(body, headers), String.class);
    }

    private String page(String url) {
        ResponseEntity<String> r = call(HttpMethod.GET, url, null, null);
        // Any redirect or error at this point fails the test right away instead of yielding an
        // error page as content.
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.OK);
        return r.getBody();
    }

    private JsonNode json(ResponseEntity<String> r) throws Exception {
        return mapper.readTree(r.getBody());
    }
}
