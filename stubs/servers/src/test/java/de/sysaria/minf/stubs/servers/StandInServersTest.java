package de.sysaria.minf.stubs.servers;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Indexes;

/** The stand-ins answer what the registry asks of them at start. */
class StandInServersTest {

    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void startServers() {
        StandInServers.start();
    }

    @Test
    void mongoAcceptsTheTextIndexOverAllFields() {
        try (MongoClient client = MongoClients.create("mongodb://localhost:" + StandInServers.MONGO_PORT)) {
            MongoCollection<Document> entity = client.getDatabase("registry").getCollection("entity");
            entity.createIndex(Indexes.text("$**"));
            entity.createIndex(Indexes.ascending("entityId"));
            entity.insertOne(new Document("entityId", "e1"));
            assertThat(entity.countDocuments(new Document("entityId", "e1"))).isEqualTo(1);
            assertThat(entity.listIndexes().map(i -> i.getString("name"))).contains("entityId_1");
        }
    }

    @Test
    void openSearchCreatesFindsAndSearchesAnIndex() throws Exception {
        assertThat(send("HEAD", "/stand_in_test", null).statusCode()).isEqualTo(404);
        assertThat(send("PUT", "/stand_in_test", null).statusCode()).isEqualTo(200);
        assertThat(send("HEAD", "/stand_in_test", null).statusCode()).isEqualTo(200);
        assertThat(send("PUT", "/stand_in_test/_settings", "{\"index\":{\"auto_expand_replicas\":\"0-all\"}}")
                .statusCode()).isEqualTo(200);
        send("PUT", "/stand_in_test/_doc/e1?refresh=true", "{\"title\":\"Hello world\"}");
        HttpResponse<String> found = send("POST", "/stand_in_test/_search", "{\"query\":{\"bool\":{\"should\":["
                + "{\"match\":{\"title\":{\"query\":\"hello\",\"boost\":3}}},{\"wildcard\":{\"title\":\"wor*\"}}],"
                + "\"must\":[{\"exists\":{\"field\":\"title\"}}]}}}");
        assertThat(found.body()).contains("\"_id\":\"e1\"");
        assertThat(send("DELETE", "/stand_in_test", null).statusCode()).isEqualTo(200);
    }

    private HttpResponse<String> send(String method, String path, String json) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + StandInServers.OPENSEARCH_PORT + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }
}
