/*
 * Boots the whole registry on a random port against StandInServers, then checks what the start-up
 * migrations leave behind, through the services, the repositories, the search index and one REST
 * call. A second test checks that saving the same entity id twice links the two versions. The
 * static block runs when the class is initialised, so the servers are up before Spring builds the
 * context. Both tests use the same running context and data store, so data written by one test is
 * visible to the other.
 */
package de.sysaria.minf.registry;

import static org.assertj.core.api.Assertions.assertThat;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.os.repository.OsEntityRepository;
import de.sysaria.minf.registry.os.repository.OsVocabularyEntryRepository;
import de.sysaria.minf.registry.repository.VersionInfoRepository;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;
import de.sysaria.minf.registry.service.VocabularyDefinitionService;
import de.sysaria.minf.registry.service.VocabularyEntryService;
import de.sysaria.minf.stubs.servers.StandInServers;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The registry starts against the stand-in servers and its migrations import the system definitions. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RegistryStartTest {

    static {
        // Before the context (and Boot's logging) starts
        StandInServers.start();
    }

    @Autowired
    private EntityDefinitionService entityDefinitionService;
    @Autowired
    private VocabularyDefinitionService vocabularyDefinitionService;
    @Autowired
    private VocabularyEntryService vocabularyEntryService;
    @Autowired
    private VersionInfoRepository versionInfoRepository;
    @Autowired
    private OsEntityRepository osEntityRepository;
    @Autowired
    private OsVocabularyEntryRepository osVocabularyEntryRepository;
    @Autowired
    private EntityService entityService;
    @Autowired
    private TestRestTemplate rest;

    @Test
    void startsAndImportsTheSystemDefinitions() throws Exception {
        // The system definition "_source" is expected at version 1: the migrations created it
        // once, and no later load made a second version of it.
        EntityDefinition source = entityDefinitionService.findCurrentByName("_source");
        assertThat(source.isSystem()).isTrue();
        assertThat(source.getVersion()).isEqualTo(1L);
        assertThat(source.getAllProperties()).extracting(PropertyDefinition::getName)
                .contains("short_title", "url", "format", "target_entity", "template", "update_policy");
        assertThat(vocabularyDefinitionService.findCurrentByName("_language")).isNotNull();
        assertThat(vocabularyEntryService.findByDefinitionAndKey("_language", "en")).isPresent();

        // every migration is recorded, and the indices of the definitions exist
        assertThat(versionInfoRepository.findAll()).extracting(vi -> vi.getVersion())
                .containsExactlyInAnyOrder("5.0", "5.1", "5.2", "5.3", "5.4", "5.5", "5.6", "5.7");
        // Definitions live in the database and in the search index; indexExists checks the index
        // side, once for an entity definition and once for a vocabulary definition.
        assertThat(osEntityRepository.indexExists("_source")).isTrue();
        assertThat(osVocabularyEntryRepository.indexExists("_language")).isTrue();
        // the shipped entries are in the search index too, where vocabulary lookups read them
        assertThat(osVocabularyEntryRepository.findByDefinitionAndKey("_language", "en")).isPresent();

        // No session or token is sent, so listing entities must work for an anonymous caller; only
        // the status is checked, not the body.
        ResponseEntity<String> all = rest.getForEntity("/api/v1/e/", String.class);
        assertThat(all.getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void aSavedVersionSucceedsThePreviousOne() {
        // Both saves use the same entity id and leave the unique id unset, so the second save is
        // expected to become a new version rather than overwrite the first.
        Entity v1 = entityService.save(newEntity("e-versions"));
        Entity v2 = entityService.save(newEntity("e-versions"));

        // v1 is read back from storage instead of using the returned object, because the successor
        // link is written onto the earlier version by the second save.
        assertThat(entityService.findById(v1.getUniqueId()).get().getNextVersionUniqueId()).isEqualTo(v2.getUniqueId());
        Entity latest = entityService.findLatestByEntityId("e-versions").get();
        assertThat(latest.getUniqueId()).isEqualTo(v2.getUniqueId());
        // The newest version has no successor; findAllLatest is then expected to list this entity
        // id once, not once per version.
        assertThat(latest.getNextVersionUniqueId()).isNull();
        // No user is signed in during a direct service call, so the saved version is attributed to
        // "_system".
        assertThat(latest.getUserUniqueId()).isEqualTo("_system");
        assertThat(entityService.findAllLatest()).filteredOn(e -> e.getEntityId().equals("e-versions")).hasSize(1);
    }

    /**
     * Builds an unsaved "_source" entity against definition version 1, with only short_title set;
     * the unique id is left to the save, which returns the entity with one assigned.
     */
    private static Entity newEntity(String entityId) {
        Entity e = new Entity();
        e.setEntityId(entityId);
        e.setDefinitionName("_source");
        e.setDefinitionVersion(1);
        e.set("short_title", "A source");
        return e;
    }
}
