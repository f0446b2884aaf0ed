/*
 * Checks data models loaded from a folder and entity handling over REST and through the services,
 * on top of the example models that DataTestBase loads. One test reloads a modified copy of the
 * models and expects new definition versions. Others create, read, search, update and delete
 * entities, post them as YAML, compose layers, and compute changes and relation groups. Random
 * suffixes keep ids and search words apart from data left by other tests in the shared store.
 * Search checks go through await, since the index shows changes only after its refresh.
 */
package de.sysaria.minf.registry.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.CompositePropertyImpl;
import de.sysaria.minf.registry.model.MissingPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.repository.EntityRelationDefinitionRepository;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.os.repository.OsEntityRepository;
import de.sysaria.minf.registry.service.EntityCompositingService;
import de.sysaria.minf.registry.service.EntityCompositingServiceImpl.CompositionMode;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;
import de.sysaria.minf.registry.versioning.EntityDiffServiceImpl;
import de.sysaria.minf.registry.view.helper.EntityRelationsHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.javers.core.diff.changetype.NewObject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.util.FileSystemUtils;

/** Data models from a folder and entities over REST, with the example models. */
class ModelsAndEntitiesTest extends DataTestBase {

    @Autowired
    private EntityDefinitionService entityDefinitionService;
    @Autowired
    private EntityService entityService;
    @Autowired
    private OsEntityRepository osEntityRepository;
    @Autowired
    private EntityCompositingService compositingService;
    @Autowired
    private EntityDiffServiceImpl entityDiffService;
    @Autowired
    private EntityRelationsHelper entityRelationsHelper;
    @Autowired
    private EntityRelationDefinitionRepository entityRelationDefinitionRepository;

    @Test
    void loadingTheModelsAgainMakesNewVersions() throws Exception {
        // The example models ship exactly three ex_colour entries.
        assertThat(get("/api/v1/v/ex_colour/").get("items").findValuesAsText("key")).containsExactlyInAnyOrder("red", "green", "blue");
        // Polled because entries reach the search index with a delay; a query of "Green" is
        // expected to find the entry keyed "green".
        await(() -> post("/api/v1/v/ex_colour/search", "{\"query\":\"Green\"}").get("items").findValuesAsText("key").contains("green"));
        // Kept to compare against the version after the reload.
        long version = entityDefinitionService.findCurrentByName("ex_book").getVersion();

        // Works on a temporary copy, so the example-models folder used by the one-time load stays
        // unchanged.
        Path folder = Files.createTempDirectory("models");
        FileSystemUtils.copyRecursively(exampleModelsFolder(), folder);
        Path book = folder.resolve("entity_definitions/ex_book.json");
        // Inserts an int field "year" after each occurrence of the text ending a longtext field
        // entry. If the file has no such text, the replace changes nothing and the version check
        // below fails.
        Files.writeString(book, Files.readString(book).replace("\"longtext\" },", "\"longtext\" },\n{ \"field\": \"year\", \"type\": \"int\" },"));
        loadModels(folder);

        EntityDefinition ed = entityDefinitionService.findCurrentByName("ex_book");
        // Reloading a changed definition makes exactly one new version.
        assertThat(ed.getVersion()).isEqualTo(version + 1);
        // each earlier relation definition version names its successor, only the newest is current
        assertThat(entityRelationDefinitionRepository.findByName("ex_written_by")).hasSizeGreaterThan(1)
                .filteredOn(d -> d.getNextVersionUniqueId() == null).hasSize(1);
        // The new field sits next to the fields of the earlier version.
        assertThat(ed.getAllProperties()).extracting(PropertyDefinition::getName).contains("title", "colour", "author", "year");
        // entries are updated in place, not doubled
        assertThat(get("/api/v1/v/ex_colour/").get("size").asInt()).isEqualTo(3);
        // Removes the temporary copy; loadModels has already set the model path back to null.
        FileSystemUtils.deleteRecursively(folder);
    }

    @Test
    void entitiesAreCreatedReadSearchedUpdatedAndDeleted() throws Exception {
        // The suffix makes the search words unique, so each search can match only this test's
        // entities.
        String id = UUID.randomUUID().toString().substring(0, 8), word = "whale" + id, word2 = "scrivener" + id;
        String person = "p-" + id, moby = "moby-" + id, other = "other-" + id, untitled = "untitled-" + id;
        // All four entities go in one POST as a JSON array. author refers to the person by entity
        // id, colour names a vocabulary key, and the last book has no title.
        assertThat(call(HttpMethod.POST, "/api/v1/e/", "[" + entity(person, "ex_person", "\"name\":\"Herman Melville\"")
                + "," + entity(moby, "ex_book", "\"title\":\"Moby Dick\",\"summary\":\"A tale of " + word + "\",\"colour\":\"blue\",\"author\":\"" + person + "\"")
                + "," + entity(other, "ex_book", "\"title\":\"Bartleby the " + word2 + "\"")
                + "," + entity(untitled, "ex_book", "\"summary\":\"no title\"") + "]").getStatusCode()).isEqualTo(HttpStatus.OK);

        // read back
        assertThat(get("/api/v1/e/").get("items").findValuesAsText("entityId")).contains(person, moby, other);
        // The list of one definition shows only entities of that definition.
        assertThat(get("/api/v1/e/ex_book/").get("items").findValuesAsText("entityId")).contains(moby, other).doesNotContain(person);
        // A lookup by entity id returns the latest version. References come back as objects
        // holding @reference: author as an array of them, colour as a single one.
        JsonNode e = get("/api/v1/e/" + moby);
        assertThat(e.at("/properties/title").asText()).isEqualTo("Moby Dick");
        assertThat(e.at("/properties/colour/@reference").asText()).isEqualTo("blue");
        assertThat(e.at("/properties/author/0/@reference").asText()).isEqualTo(person);
        // The get endpoint finds the same version by entity id in the body; with ui true it adds a
        // _display text that contains the title.
        JsonNode item = post("/api/v1/e/ex_book/get", "{\"entityId\":\"" + moby + "\",\"ui\":true}").get("item");
        assertThat(item.get("uniqueId").asText()).isEqualTo(e.get("uniqueId").asText());
        assertThat(item.get("_display").asText()).contains("Moby Dick");
        // An entity id that is not stored is answered with 404, not an empty item.
        assertThat(call(HttpMethod.POST, "/api/v1/e/ex_book/get", "{\"entityId\":\"unknown-" + id + "\"}").getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // a mandatory field left empty makes a draft
        assertThat(get("/api/v1/e/" + untitled).get("draft").asBoolean()).isTrue();

        // searched by a word of a text field, also with the view items
        await(() -> post("/api/v1/e/ex_book/search", "{\"query\":\"" + word + "\"}").get("items").findValuesAsText("entityId").equals(List.of(moby)));
        // The ui query parameter on search also adds _display to each item.
        assertThat(post("/api/v1/e/ex_book/search?ui=true", "{\"query\":\"" + word + "\"}").at("/items/0/_display").asText()).contains("Moby Dick");

        // an update is a new version, the latest is served
        call(HttpMethod.POST, "/api/v1/e/", "[" + entity(moby, "ex_book", "\"title\":\"Moby-Dick; or, The Whale\",\"summary\":\"A tale of " + word + "\"") + "]");
        // The same entity id is read again after the repost; it must now give the new title.
        JsonNode latest = get("/api/v1/e/" + moby);
        assertThat(latest.at("/properties/title").asText()).isEqualTo("Moby-Dick; or, The Whale");
        // The earlier version, fetched by its unique id, names the new version in next_version.
        assertThat(get("/api/v1/e/" + e.get("uniqueId").asText()).get("next_version").asText()).isEqualTo(latest.get("uniqueId").asText());
        // Polled until the first search hit carries the new title.
        await(() -> post("/api/v1/e/ex_book/search", "{\"query\":\"" + word + "\"}").at("/items/0/properties/title").asText().startsWith("Moby-Dick"));

        // deleted entities leave the lists and the search
        await(() -> post("/api/v1/e/ex_book/search", "{\"query\":\"" + word2 + "\"}").get("size").asInt() == 1);
        // Deleting by entity id answers the action DELETED.
        assertThat(json(call(HttpMethod.DELETE, "/api/v1/e/" + other, null)).get("action").asText()).isEqualTo("DELETED");
        assertThat(get("/api/v1/e/ex_book/").get("items").findValuesAsText("entityId")).contains(moby).doesNotContain(other);
        assertThat(get("/api/v1/e/").get("items").findValuesAsText("entityId")).doesNotContain(other);
        // Polled, because the deleted book leaves the search index only after its refresh.
        await(() -> post("/api/v1/e/ex_book/search", "{\"query\":\"" + word2 + "\"}").get("size").asInt() == 0);
    }

    @Test
    void entitiesPostedAsYamlAreStored() throws Exception {
        String id = UUID.randomUUID().toString().substring(0, 8);
        // The YAML body is a sequence of two entities in the same shape as the JSON array, with
        // the content type choosing the parser. The book's author names the person posted in the
        // same body.
        assertThat(call(HttpMethod.POST, "/api/v1/e/", "- entityId: lang-" + id + "\n  definition_name: ex_person\n  properties:\n    name: Fritz Lang\n"
                + "- entityId: metropolis-" + id + "\n  definition_name: ex_book\n  properties:\n    title: Metropolis\n    author: lang-" + id + "\n",
                MediaType.parseMediaType("application/x-yaml")).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Both entities are read back as JSON, by their entity ids.
        assertThat(get("/api/v1/e/lang-" + id).at("/properties/name").asText()).isEqualTo("Fritz Lang");
        assertThat(get("/api/v1/e/metropolis-" + id).at("/properties/title").asText()).isEqualTo("Metropolis");
    }

    @Test
    void layersAreLeftOutOfTheLayerSearchAndComposedOnSave() throws Exception {
        String id = UUID.randomUUID().toString().substring(0, 8);
        // more than ten entities with a layer each: none of the layers is offered again
        List<Entity> books = new ArrayList<>();
        // Each pass makes a layer book and a composite book that lists the layer. All layers share
        // one title and all composites another, so each title matches eleven entities.
        for (int i = 0; i < 11; i++) {
            Entity layer = book("layer" + id), composite = book("composite" + id);
            composite.setLayersEntityIds(List.of(layer.getEntityId()));
            books.addAll(List.of(layer, composite));
        }
        // Saved through the service in a single call rather than over REST.
        entityService.saveAll(books);
        EntityDefinition ed = entityDefinitionService.findCurrentByName("ex_book");
        // The composite search is expected to give ten of the eleven matches, so the result stops
        // at ten; it is polled until the index holds them.
        await(() -> osEntityRepository.findLatestByDefinitionAndQuery(ed, "composite" + id, false).size() == 10);
        // Every layer is in use as a layer, so none of them comes back, even though eleven match
        // the query.
        assertThat(osEntityRepository.findLatestByDefinitionAndQuery(ed, "layer" + id, false)).isEmpty();

        // saving keeps an own title with its chosen layer, and an emptied field no layer carries
        Entity layer = book("Layer title"), e = book(null);
        e.setLayersEntityIds(List.of(layer.getEntityId()));
        e.setLayers(Map.of(layer.getEntityId(), layer));
        // An own title value that still names the layer in its property layer ids.
        CompositePropertyImpl title = new CompositePropertyImpl();
        title.setLabel("title");
        title.setValue(new TextPropertyValue("Own title"));
        title.setPropertyLayerEntityIds(List.of(layer.getEntityId()));
        e.add(title);
        // MissingPropertyValue marks the summary as emptied; no layer has a summary to fill it
        // from.
        e.set("summary", MissingPropertyValue.getInstance());
        // Composing in PERSISTING mode and then removing the layers leaves the entity as it is to
        // be stored.
        compositingService.composeLayers(e, CompositionMode.PERSISTING);
        compositingService.removeLayers(e);
        Property saved = e.get("title");
        // The own title survives composition, and its link to the chosen layer stays on the
        // property.
        assertThat(saved.valuesAsList()).extracting(PropertyValue::asText).contains("Own title");
        assertThat(((CompositePropertyImpl) saved).getPropertyLayerEntityIds()).containsExactly(layer.getEntityId());
    }

    /**
     * getChanges on an entity with no stored version reports it as a new object. The relations
     * block of ex_book then has a group for books but none for persons, because the author field
     * already covers that relation.
     */
    @Test
    void changesRunFromTheStoredVersionAndRelationGroupsSkipExplicitFields() {
        // an entity not stored yet is new, not removed
        assertThat(entityDiffService.getChanges(book("Unsaved")).getChangesByType(NewObject.class)).isNotEmpty();
        // the author field already relates books to persons
        assertThat(entityRelationsHelper.getRelationsPropertyDefinitionBlock(entityDefinitionService.findCurrentByName("ex_book"))
                .getProperties()).extracting(PropertyDefinition::getName).contains("~relations_ex_book").doesNotContain("~relations_ex_person");
    }

    /**
     * Builds an unsaved ex_book with a random entity id; a null title leaves the title property
     * unset.
     */
    private static Entity book(String title) {
        Entity e = new Entity();
        e.setEntityId(UUID.randomUUID().toString());
        e.setDefinitionName("ex_book");
        if (title != null) {
            e.set("title", title);
        }
        return e;
    }

    /**
     * Builds the JSON of one entity; properties is the raw inner text of the properties object, so
     * its values must already be quoted JSON.
     */
    private static String entity(String entityId, String definition, String properties) {
        return "{\"entityId\":\"" + entityId + "\",\"definition_name\":\"" + definition + "\",\"properties\":{" + properties + "}}";
    }
}
