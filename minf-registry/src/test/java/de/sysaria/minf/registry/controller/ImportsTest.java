/*
 * Exercises import sources end to end. Each test creates a "_source" entity targeting ex_book,
 * whose URL points at a JSON file this registry serves itself. The tests then drive value
 * mappings, validation, import, the state endpoint and a scheduled update over REST. Validation,
 * imports and schedules run in the background, so their results are polled with await. A random
 * suffix keeps each test's source ids apart from other tests and from earlier runs against the
 * same data store.
 */
package de.sysaria.minf.registry.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.UUID;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** Import sources read a file served on localhost, with value mappings, the state URL and a schedule. */
class ImportsTest extends DataTestBase {

    /**
     * The first eight characters of a random UUID; JUnit makes a new instance for each test
     * method, so each test gets its own suffix.
     */
    private final String id = UUID.randomUUID().toString().substring(0, 8);

    @Test
    void sourceIsValidatedAndImportedWithItsValueMappings() throws Exception {
        // vm is the value-mapping URL of this source; each mapping is posted to it and deleted
        // from it by its source value.
        String source = "src-" + id, vm = "/api/v1/vm/" + source;
        createSource(source, ",\"url\":\"http://localhost:" + port + "/example-data/books.json\"");

        // [sourceValue, assignment, preventResolve]; the flag may be left out
        assertThat(post(vm, "[\"rot\",\"red\"]").get("action").asText()).isEqualTo("CREATED");
        // Posting the same pair again with an explicit false flag changes nothing, so the earlier
        // call without a flag stored the same as false.
        assertThat(post(vm, "[\"rot\",\"red\",false]").get("action").asText()).isEqualTo("UNCHANGED");
        assertThat(post(vm, "[\"gelb\",\"yellow\",true]").get("action").asText()).isEqualTo("CREATED");
        // Delete takes a list of source values; deleting a value that is already gone answers
        // UNCHANGED, not an error.
        assertThat(json(call(HttpMethod.DELETE, vm, "[\"gelb\"]")).get("action").asText()).isEqualTo("DELETED");
        assertThat(json(call(HttpMethod.DELETE, vm, "[\"gelb\"]")).get("action").asText()).isEqualTo("UNCHANGED");
        // Only "rot" remains after "gelb" was deleted.
        assertThat(get(vm).get("items").findValuesAsText("value")).containsExactly("rot");

        // validate answers STARTED at once and gives the URL where the state of the run appears.
        JsonNode started = post("/api/v1/e/ex_book/validate", "{\"sourceEntityId\":\"" + source + "\"}");
        assertThat(started.get("actionStatus").asText()).isEqualTo("STARTED");
        String stateUrl = started.get("url").asText().replaceAll("^https?://[^/]+", "");
        assertThat(stateUrl).isEqualTo("/api/v1/imports/state/source/" + source);
        // The state exists only once the background run has stored it; state gives null for any
        // non-OK answer, so this waits until it is there.
        await(() -> state(stateUrl) != null);
        assertThat(state(stateUrl).get("importType").asText()).isEqualTo("VALIDATION_ONLY");
        // Validation reports the parsed records by their external ids but stores none of them as
        // entities.
        assertThat(state(stateUrl).get("entities").findValuesAsText("_extId")).containsExactly("b-1", "b-2");
        assertThat(imported(source)).isEmpty();

        // The import answer is not checked; the test waits until both records appear among the
        // ex_book entities with this source id, drafts included.
        post("/api/v1/e/ex_book/import", "{\"sourceEntityId\":\"" + source + "\"}");
        await(() -> imported(source).size() == 2);
        JsonNode typee = imported(source).stream().filter(e -> e.get("_extId").asText().equals("b-1")).findFirst().get();
        assertThat(typee.at("/properties/title").asText()).isEqualTo("Typee");
        // "rot" was mapped to the vocabulary entry "red"
        assertThat(typee.at("/properties/colour/@reference").asText()).isEqualTo("red");
        // Entities that come from an import are served as read-only.
        assertThat(typee.get("readOnly").asBoolean()).isTrue();
        // The import run replaces the state of the same source, so its type turns from
        // VALIDATION_ONLY to IMPORT.
        await(() -> state(stateUrl).get("importType").asText().equals("IMPORT"));
    }

    @Test
    void sourceErrorsAreAnswered() throws Exception {
        String source = "nourl-" + id;
        // An empty properties string leaves the source without a url property.
        createSource(source, "");
        ResponseEntity<String> r = call(HttpMethod.POST, "/api/v1/e/ex_book/validate", "{\"sourceEntityId\":\"" + source + "\"}");
        // A source without a URL is refused at once with 400, a readable message and the message
        // key in the first error detail.
        assertThat(r.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(json(r).get("message").asText()).isEqualTo("The source has no URL");
        assertThat(json(r).at("/errorDetails/0/messageKey").asText()).isEqualTo("url_missing");

        // A request without sourceEntityId is a bad request, while a source id that names no
        // entity is not found.
        assertThat(call(HttpMethod.POST, "/api/v1/e/ex_book/import", "{}").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(call(HttpMethod.POST, "/api/v1/e/ex_book/import", "{\"sourceEntityId\":\"none-" + id + "\"}").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        createSource("badurl-" + id, ",\"url\":\"http://localhost:" + port + "/example-data/missing.json\"");
        // A URL that answers 404 is reported by validate itself as not found, not as a started
        // run.
        assertThat(call(HttpMethod.POST, "/api/v1/e/ex_book/validate", "{\"sourceEntityId\":\"badurl-" + id + "\"}").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // No run was ever started for the URL-less source, so no state exists for it.
        assertThat(call(HttpMethod.GET, "/api/v1/imports/state/source/" + source, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void sourceWithUpdatePolicyIsImportedOnSchedule() throws Exception {
        String source = "sched-" + id;
        // update_policy is a six-field cron expression with seconds, here every two seconds. No
        // validate or import call is made, so the entities appearing shows that creating the
        // source registers its schedule.
        createSource(source, ",\"url\":\"http://localhost:" + port + "/example-data/books.json\",\"update_policy\":\"*/2 * * * * *\"");
        await(() -> imported(source).size() == 2);
        // deleting the source ends its schedule
        call(HttpMethod.DELETE, "/api/v1/e/" + source, null);
    }

    /**
     * properties is appended after the fixed target_entity field, so it must be empty or start
     * with a comma.
     */
    private void createSource(String entityId, String properties) {
        assertThat(call(HttpMethod.POST, "/api/v1/e/", "[{\"entityId\":\"" + entityId + "\",\"definition_name\":\"_source\",\"properties\":{"
                + "\"short_title\":\"Books " + entityId + "\",\"format\":\"JSON\",\"target_entity\":\"ex_book\"" + properties + "}}]")
                .getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    /**
     * Answers null on any non-OK status, which lets await poll until the state exists.
     */
    private JsonNode state(String url) throws Exception {
        ResponseEntity<String> r = call(HttpMethod.GET, url, null);
        return r.getStatusCode() == HttpStatus.OK ? json(r) : null;
    }

    /**
     * Includes drafts and filters on sourceId on the client side; path gives an empty text for
     * items without sourceId, so those are skipped without a null check.
     */
    private List<JsonNode> imported(String source) throws Exception {
        return StreamSupport.stream(get("/api/v1/e/ex_book/?includeDrafts=true").get("items").spliterator(), false)
                .filter(e -> e.path("sourceId").asText().equals(source)).toList();
    }
}
