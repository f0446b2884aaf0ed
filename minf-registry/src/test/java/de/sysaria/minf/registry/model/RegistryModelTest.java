/*
 * Tests the registry model without a running server. The shared definition text is read through a
 * mapper that routes definitions and entities through the project's own (de)serializers. Entities
 * are read from property JSON and merged with that definition, and validators are built from the
 * result. Each test parses its own definition, so changes one test makes to it stay local.
 * violations() runs the whole entity validator against an entity service that resolves only "p1".
 * One test drives PropertyList directly, and the last checks the URL constraint against a local
 * HTTP server.
 */
package de.sysaria.minf.registry.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.sun.net.httpserver.HttpServer;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.model.serialization.EntityDefinitionDeserializer;
import de.sysaria.minf.registry.model.serialization.EntityDefinitionSerializer;
import de.sysaria.minf.registry.model.serialization.EntityDeserializer;
import de.sysaria.minf.registry.model.validation.EntityValidator;
import de.sysaria.minf.registry.model.validation.PropertyValidator;
import de.sysaria.minf.registry.model.validation.PropertyValueValidator;
import de.sysaria.minf.registry.model.validation.ValidateUrlConstraint;
import de.sysaria.minf.registry.model.validation.constraints.MultiplicityConstraint;
import de.sysaria.minf.registry.model.vocabulary.ValidationEntityService;

import am.ik.yavi.core.ConstraintViolation;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** The model the registry's jobs rest on: definitions read and written, property lists, validation. */
class RegistryModelTest {

    /**
     * Two blocks: "main" has a mandatory multilingual text, a strict vocabulary field and a
     * reference to another "place"; "more" has an int field and a nested "address" list whose
     * "city" belongs to mandatory group "addr". "street" and "city" declare no type, which is why
     * the first test expects two messages.
     */
    private static final String DEFINITION = """
            {"entity": "place", "name": "Place", "primary": true, "preview_properties": ["title"],
             "blocks": [
              {"name": "main", "properties": [
                {"field": "title", "type": "text", "mandatory": true, "multilang": true},
                {"field": "kind", "vocabulary": "placeTypes", "strict": true},
                {"field": "partOf", "entity": "place", "relation_type": "isPartOf", "relation_vocabulary": "_relations"}]},
              {"name": "more", "properties": [
                {"field": "population", "type": "INT"},
                {"field": "address", "properties": [{"field": "street"}, {"field": "city", "mandatory": "addr"}]}]}]}
            """;

    /**
     * Registering the custom pairs makes readValue and writeValueAsString of EntityDefinition, and
     * readValue of Entity, go through project code instead of plain bean mapping, so the JSON keys
     * ("field", "multilang", "relation_type") are the project's format.
     */
    private final ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
            .addSerializer(EntityDefinition.class, new EntityDefinitionSerializer())
            .addDeserializer(EntityDefinition.class, new EntityDefinitionDeserializer())
            .addDeserializer(Entity.class, new EntityDeserializer()));

    /** Knows the entity "p1" only. */
    private final ValidationEntityService entityService = new ValidationEntityService() {
        // Only the exact id "p1" resolves; any other id, such as "p2" in the wrong-type test,
        // comes back empty and so counts as an unknown entity.
        public Optional<Entity> findLatestByEntityId(String entityId) {
            return entityId.equals("p1") ? Optional.of(new Entity()) : Optional.empty();
        }

        // Always empty, so a lookup by external identifier never finds a match in these tests.
        public Collection<Entity> findByExternalIdentifier(String scheme, String name) {
            return List.of();
        }
    };

    /**
     * Parses anew on every call, so a test that changes the definition (setType, setValid) cannot
     * affect another test.
     */
    private EntityDefinition definition() throws Exception {
        return mapper.readValue(DEFINITION, EntityDefinition.class);
    }

    /**
     * Wraps the given properties object under "properties" and merges right after reading, so
     * every value already carries its definition when a test or validator looks at it.
     */
    private Entity entity(String properties, EntityDefinition ed) throws Exception {
        Entity e = mapper.readValue("{\"properties\": " + properties + "}", Entity.class);
        PropertyDefinitionHelper.mergeWithDefinition(e, ed, true);
        return e;
    }

    /**
     * The entity is merged with the same parsed definition the validator is built from, so its
     * property definitions are the very objects being checked; an empty result means the entity is
     * valid.
     */
    private List<ConstraintViolation> violations(String properties) throws Exception {
        EntityDefinition ed = definition();
        return new EntityValidator(ed, null, mock(AutoqueryEntityLookupService.class), entityService, false).build()
                .validate(entity(properties, ed));
    }

    @Test
    void readsAndWritesDefinition() throws Exception {
        EntityDefinition ed = definition();

        // getName gives the "entity" key ("place"), not the display name "Place".
        assertThat(ed.getName()).isEqualTo("place");
        assertThat(ed.isPrimary()).isTrue();
        // The JSON has no "localCreation", so true is the value a definition gets when the key is
        // absent.
        assertThat(ed.isLocalCreation()).isTrue();
        // Block identifiers join the entity name and the block name with a dot: "place" and "main"
        // give "place.main".
        assertThat(ed.getPropertyBlocks()).extracting("identifier").containsExactly("place.main", "place.more");
        assertThat(ed.getDefinition("title").isMandatory()).isTrue();
        assertThat(ed.getDefinition("title").isMultilingual()).isTrue();
        VocabularyPropertyDefinition kind = ed.getDefinition("kind").asVocabulary();
        assertThat(kind.getVocabulary()).isEqualTo("placeTypes");
        assertThat(kind.isStrict()).isTrue();
        assertThat(kind.isEntity()).isFalse();
        VocabularyPropertyDefinition partOf = ed.getDefinition("partOf").asVocabulary();
        // "partOf" names an entity instead of a vocabulary, and is then read as both an entity
        // reference and a query.
        assertThat(partOf.isEntity() && partOf.isQuery()).isTrue();
        assertThat(partOf.getEntityRelationType()).isEqualTo("isPartOf");
        assertThat(partOf.getEntityRelationVocabulary()).isEqualTo("_relations");
        assertThat(ed.getDefinition("population").asSimple().getType()).isEqualTo(SimplePropertyDefinition.SIMPLE_TYPES.INT);
        // The two-argument lookup and the dotted path "address.city" reach the same nested
        // definition, whose identifier is prefixed with the entity name.
        assertThat(ed.getDefinition("address", "city").getIdentifier()).isEqualTo("place.address.city");
        assertThat(ed.getDefinition("address.city").getMandatoryGroup()).isEqualTo("addr");
        // Fields without a type are read as text, each with a notice
        assertThat(ed.getDefinition("address.street").asSimple().getType()).isEqualTo(SimplePropertyDefinition.SIMPLE_TYPES.TEXT);
        assertThat(ed.getMessages()).hasSize(2);
        // Preview names are stored as identifiers, so "title" becomes "place.title".
        assertThat(ed.getPreviewPropertyIdentifiers()).containsExactly("place.title");
        // Padded up to 5 with the other properties, each once
        assertThat(ed.getPreviewProperties()).extracting(PropertyDefinition::getName)
                .containsExactly("title", "kind", "partOf", "population", "address");

        // The written form is parsed back as a tree so single keys can be checked regardless of
        // key order.
        String written = mapper.writeValueAsString(ed);
        JsonNode tree = mapper.readTree(written);
        assertThat(tree.get("entity").asText()).isEqualTo("place");
        // The default true is not written out; the setLocalCreation(false) check below shows the
        // key appears once it differs.
        assertThat(tree.has("localCreation")).isFalse();
        assertThat(tree.get("blocks")).hasSize(2);
        JsonNode main = tree.get("blocks").get(0).get("properties");
        assertThat(main.get(0).get("mandatory").asBoolean()).isTrue();
        assertThat(main.get(1).get("vocabulary").asText()).isEqualTo("placeTypes");
        assertThat(main.get(2).get("relation_type").asText()).isEqualTo("isPartOf");
        // The input spelled the type "INT"; it is written in lower case as "int".
        assertThat(tree.get("blocks").get(1).get("properties").get(0).get("type").asText()).isEqualTo("int");
        // Read back, the definition is written the same again
        assertThat(mapper.writeValueAsString(mapper.readValue(written, EntityDefinition.class))).isEqualTo(written);

        ed.setLocalCreation(false);
        // asBoolean(true) turns a non-boolean value into true, so the assertion holds only if an
        // actual false is written.
        assertThat(mapper.readTree(mapper.writeValueAsString(ed)).get("localCreation").asBoolean(true)).isFalse();
    }

    @Test
    void propertyListGetSetAndMerge() throws Exception {
        EntityDefinition ed = definition();
        Entity e = entity("""
                {"title": "Bamberg", "population": "12", "kind": {"@value": "town", "@lang": "en"},
                 "foo": "bar", "address": {"street": "Markt 1", "zip": "96047"}}""", ed);

        // Merging attaches definitions, drops unknown properties and clears the language where
        // the property is not multilingual
        assertThat(e.getDefinitionName()).isEqualTo("place");
        assertThat(e.get("foo").isMissing()).isTrue();
        assertThat(e.get("kind").getDefinition()).isSameAs(ed.getDefinition("kind"));
        assertThat(e.get("kind").getValue().getLang()).isNull();
        // "zip" is not defined under "address", so merging drops it; "[0]" addresses the first
        // nested list.
        assertThat(e.get("address[0].zip").isMissing()).isTrue();
        assertThat(e.get("address[0].street").getDefinition()).isSameAs(ed.getDefinition("address.street"));
        // Merging doesn't convert values; setting does, by the definition's type
        assertThat(e.get("population").getValue()).isInstanceOf(TextPropertyValue.class);
        e.set("population", "70000");
        // The text "70000" is turned into an IntegerPropertyValue because the definition's type is
        // INT.
        assertThat(e.get("population").getValue()).isEqualTo(new IntegerPropertyValue(70000));

        // The trailing true appends, so "title" ends up with two values in insertion order instead
        // of the new one replacing the old.
        e.set("title", new TextPropertyValue("Babenberg", "la"), true);
        assertThat(e.get("title").valuesAsList()).extracting(PropertyValue::asText).containsExactly("Bamberg", "Babenberg");
        // A path without an index writes into the existing first list, here address[0].
        e.set("address.city", "Bamberg");
        assertThat(e.get("address[0].city").getValue().asText()).isEqualTo("Bamberg");
        // Lookup by definition object finds the one matching property in the nested list.
        assertThat(e.get(ed.getDefinition("address.city"))).hasSize(1);
        // A new nested list gets the nested definitions
        e.set("address[1].city", "Gaustadt");
        assertThat(e.get("address").getProperty(1).getPropertyDefinitions())
                .isEqualTo(((HierarchicalPropertyDefinition) ed.getDefinition("address")).getProperties());

        e.remove(e.get("title"));
        assertThat(e.get("title").isMissing()).isTrue();
    }

    @Test
    void propertyListIndexedPathsAndPaddedSlots() throws Exception {
        // A fresh list has no values at all, not a list holding nulls.
        assertThat(new PropertyList().getAllPropertyValues()).isEmpty();
        PropertyList pl = new PropertyList();
        pl.set("title", "Bamberg");
        // Indexed sets pad the slots before them with null
        pl.set("lang[1]", "de");
        // Setting index 2 pads indices 0 and 1 of "address" with null; getAllPropertyValues just
        // below returns only the three set values, so padded slots add nothing.
        pl.set("address[2].city", "Bamberg");
        assertThat(pl.getAllPropertyValues()).containsExactly("Bamberg", "de", "Bamberg");
        assertThat(pl.get("lang[1]").getLabel()).isEqualTo("lang");
        // A padded slot and an index past the end both give a missing property instead of an
        // error.
        assertThat(pl.get("address[1].city").isMissing()).isTrue();
        assertThat(pl.get("address[3].city").isMissing()).isTrue();
        // With append true the second city joins the existing value at address[2].
        pl.set("address[2].city", new TextPropertyValue("Gaustadt"), true);
        assertThat(pl.get("address[2].city").valuesAsList()).extracting(PropertyValue::asText)
                .containsExactly("Bamberg", "Gaustadt");

        pl.remove(pl.get("title"));
        assertThat(pl.get("title").isMissing()).isTrue();
        assertThat(pl.get("address[0].city").valuesAsList()).hasSize(2);
        // Without append, nested lists replace the old ones
        pl.set("address", List.of(new PropertyList()), false);
        // Passing false replaces every earlier "address" list with the single empty list given.
        assertThat(pl.get("address").getProperties()).containsExactly(new PropertyList());
        // Typed definitions keep native JSON values typed
        EntityDefinition ed = definition();
        // Native JSON values follow the definition's type: IntNode 7 on an int field gives
        // IntegerPropertyValue 7, and after the type is switched to BOOLEAN, BooleanNode.TRUE
        // gives BooleanPropertyValue true.
        assertThat(PropertyDefinitionHelper.transformJsonTree(ed.getDefinition("population"), IntNode.valueOf(7), null))
                .isEqualTo(new IntegerPropertyValue(7));
        ed.getDefinition("population").asSimple().setType(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN);
        assertThat(PropertyDefinitionHelper.transformJsonTree(ed.getDefinition("population"), BooleanNode.TRUE, null))
                .isEqualTo(new BooleanPropertyValue(true));
    }

    @Test
    void absentValuesAndValueListsAreValidated() throws Exception {
        EntityDefinition ed = definition();
        // An int property without a value is checked, not failed
        Property population = new PropertyImpl();
        population.setLabel("population");
        assertThat(new PropertyValidator(ed.getDefinition("population"), null, null, entityService, false).build()
                .validate(population)).isEmpty();
        // A null text breaks a notNull rule
        ed.getDefinition("address.street").setValid(List.of("notNull"));
        // The validator is built for the TextPropertyValue class, and after setValid it yields one
        // violation for a text holding null.
        assertThat(new PropertyValueValidator<>(TextPropertyValue.class, ed.getDefinition("address.street"))
                .getValidator().validate(new TextPropertyValue(null))).hasSize(1);
        // Max counts every value of a value list in one language
        assertThat(MultiplicityConstraint.fromMax(1).test(List.of(new PropertyValueList(
                List.of(new TextPropertyValue("a", "en"), new TextPropertyValue("b", "en")))))).isFalse();
    }

    @Test
    void validEntityHasNoViolations() throws Exception {
        // Both title languages are kept, "p1" resolves through the entity service, and an address
        // with only "city" fills group "addr"; "street" is left out without a violation.
        assertThat(violations("""
                {"title": [{"@value": "Bamberg", "@lang": "de"}, {"@value": "Babenberg", "@lang": "la"}],
                 "kind": "town", "partOf": "p1", "population": 70000, "address": {"city": "Bamberg"}}"""))
                .isEmpty();
    }

    @Test
    void missingMandatoryFieldIsViolation() throws Exception {
        // Only the missing "title" is reported; "kind" and "partOf" are absent too but not
        // mandatory.
        assertThat(violations("{\"population\": 70000}")).extracting(ConstraintViolation::messageKey)
                .containsExactly("property.mandatory");
        // Within a nested list too
        assertThat(violations("{\"title\": \"Bamberg\", \"address\": {\"street\": \"Markt 1\"}}"))
                .extracting(ConstraintViolation::messageKey).containsExactly("property.mandatory");
    }

    @Test
    void wrongTypeOrUnknownEntityIsViolation() throws Exception {
        // "many" cannot be read as an int, giving exactly the int type violation and nothing else.
        assertThat(violations("{\"title\": \"Bamberg\", \"population\": \"many\"}"))
                .extracting(ConstraintViolation::messageKey).containsExactly("value.type.int");
        // "p2" is unknown to the entity service, so the reference stays unresolved.
        assertThat(violations("{\"title\": \"Bamberg\", \"partOf\": \"p2\"}"))
                .extracting(ConstraintViolation::messageKey).containsExactly("value.vocabulary.unresolved");
        // Two values where one is allowed
        assertThat(violations("{\"title\": \"Bamberg\", \"kind\": [\"town\", \"city\"]}"))
                .extracting(ConstraintViolation::messageKey).containsExactly("property.multiplicity.none");
    }

    @Test
    void urlOnThisMachineIsNotAsked() throws Exception {
        // Port 0 lets the system pick a free loopback port; the server answers 200 with an empty
        // body, so the false result below is not due to an unreachable or failing URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(200, -1); x.close(); });
        server.start();
        try {
            assertThat(new ValidateUrlConstraint().test("http://localhost:" + server.getAddress().getPort() + "/")).isFalse();
        } finally {
            // Stopped in finally with no delay, so the port is released even when the assertion
            // fails.
            server.stop(0);
        }
    }
}
