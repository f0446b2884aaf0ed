/*
 * Covers vocabulary entries through the REST API in one long test. It loads three vocabulary
 * definitions from a temporary folder and saves entries as a JSON array, a single JSON object and
 * YAML. It then lists, looks up, searches and fetches the entries from remote endpoints, and
 * finally clears them. Two definitions have endpoints at URLs this registry serves, one that gives
 * an entry and one that makes fetch and search fail.
 */
package de.sysaria.minf.registry.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.FileSystemUtils;

/** Vocabulary entries loaded as JSON and YAML, listed, looked up, searched, fetched remotely, cleared. */
class VocabulariesTest extends DataTestBase {

    @Test
    void entriesAreLoadedFoundFetchedAndCleared() throws Exception {
        // a local vocabulary and a remote one whose endpoint is a file this registry serves
        Path folder = Files.createTempDirectory("models");
        // Only the vocabulary_definitions folder is created, so this load brings no entity
        // definitions.
        Files.createDirectories(folder.resolve("vocabulary_definitions"));
        Files.writeString(folder.resolve("vocabulary_definitions/shades.json"), "[{\"vocabulary\":\"ex_shade\"},"
                + "{\"vocabulary\":\"ex_place\",\"endpoint\":{\"url\":\"http://localhost:" + port + "/example-data/places.json\"}},"
                + "{\"vocabulary\":\"ex_gone\",\"endpoint\":{\"url\":\"http://localhost:" + port + "/example-data/gone.json\"}}]");
        // Definitions must exist before entries are posted; the folder can be deleted right after
        // loading.
        loadModels(folder);
        FileSystemUtils.deleteRecursively(folder);

        // The same endpoint takes an array, a single object and a YAML document, each naming its
        // vocabulary in _vocabulary. The single object's status is not checked, but its entry must
        // appear in the list.
        assertThat(call(HttpMethod.POST, "/api/v1/v", "[{\"_vocabulary\":\"ex_shade\",\"key\":\"azure\",\"primaryValue\":\"Azure\"},"
                + "{\"_vocabulary\":\"ex_shade\",\"key\":\"umber\",\"primaryValue\":\"Umber\"}]").getStatusCode()).isEqualTo(HttpStatus.OK);
        call(HttpMethod.POST, "/api/v1/v", "{\"_vocabulary\":\"ex_shade\",\"key\":\"ochre\",\"primaryValue\":\"Ochre\"}");
        assertThat(call(HttpMethod.POST, "/api/v1/v", "_vocabulary: ex_shade\nkey: sepia\nprimaryValue: Sepia\n",
                MediaType.parseMediaType("application/x-yaml")).getStatusCode()).isEqualTo(HttpStatus.OK);

        JsonNode list = get("/api/v1/v/ex_shade/");
        assertThat(list.get("items").findValuesAsText("key")).containsExactlyInAnyOrder("azure", "umber", "ochre", "sepia");
        assertThat(get("/api/v1/v").get("items").findValuesAsText("key")).contains("azure", "sepia");
        // The unique id is the last path segment of an item's self link; any item works, so list
        // order does not matter.
        String uniqueId = list.at("/items/0/_links/self").asText().replaceAll(".*/", "");
        assertThat(get("/api/v1/v/" + uniqueId).get("definition_name").asText()).isEqualTo("ex_shade");

        // look up by key, in the path or in the body
        assertThat(get("/api/v1/v/ex_shade/e/umber").at("/item/primaryValue").asText()).isEqualTo("Umber");
        // With ui true, _display joins primary value and key, as in "Sepia (sepia)".
        assertThat(post("/api/v1/v/ex_shade/e", "{\"key\":\"sepia\",\"ui\":true}").at("/item/_display").asText()).isEqualTo("Sepia (sepia)");
        assertThat(call(HttpMethod.GET, "/api/v1/v/ex_shade/e/teal", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // every way of saving reaches the search index
        for (String key : new String[] { "azure", "ochre", "sepia" }) {
            // Each key was saved by a different route, and each must become findable in search.
            await(() -> post("/api/v1/v/ex_shade/search", "{\"query\":\"" + key + "\",\"ui\":true}").get("items").findValuesAsText("key").contains(key));
        }
        // The partial word "umb" is expected to find "umber".
        await(() -> post("/api/v1/v/ex_shade/search", "{\"query\":\"umb\"}").get("items").findValuesAsText("key").contains("umber"));

        // a remote entry is fetched from the endpoint and then kept locally
        assertThat(post("/api/v1/v/ex_place/fetch?key=nantucket", null).at("/item/primaryValue").asText()).isEqualTo("Nantucket");
        // After fetching, a plain lookup of the key succeeds, so the fetched entry was stored
        // locally.
        assertThat(get("/api/v1/v/ex_place/e/nantucket").at("/item/key").asText()).isEqualTo("nantucket");
        // an endpoint that fails is answered as an error, not as no result; an unknown id is not found
        assertThat(call(HttpMethod.POST, "/api/v1/v/ex_gone/fetch?key=x", null).getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(call(HttpMethod.POST, "/api/v1/v/ex_gone/search", "{\"query\":\"x\"}").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // An unknown unique id is answered with 404.
        assertThat(call(HttpMethod.GET, "/api/v1/v/no-such-entry", null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);

        // Clearing answers DELETED. The following search is not polled, so the entries are
        // expected to leave the index at once.
        assertThat(post("/api/v1/v/ex_shade/clear", null).get("action").asText()).isEqualTo("DELETED");
        assertThat(get("/api/v1/v/ex_shade/").get("size").asInt()).isZero();
        assertThat(post("/api/v1/v/ex_shade/search", "{\"query\":\"azure\"}").get("items")).isEmpty();
    }
}
