/*
 * Stores vocabulary definitions through the definition repository and keeps an OpenSearch index
 * per definition name in step with them. At startup, once Spring has injected both repositories,
 * afterPropertiesSet walks every stored definition and ensures its index exists, so an index
 * failure there aborts bean creation. Saving writes the definition first and then ensures its
 * index, logging index errors instead of rethrowing them. The remaining lookups pass straight
 * through to the repository.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.os.repository.OsVocabularyEntryRepository;
import de.sysaria.minf.registry.repository.VocabularyDefinitionRepository;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.opensearch.client.opensearch._types.OpenSearchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VocabularyDefinitionServiceImpl implements VocabularyDefinitionService, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(VocabularyDefinitionServiceImpl.class);

    @Autowired
    private VocabularyDefinitionRepository vocabularyDefinitionRepo;

    @Autowired
    private OsVocabularyEntryRepository osVocabularyEntryRepository;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs only after both repositories are injected, and any exception here propagates out of
        // bean initialisation.
        this.ensureAllIndicesExist();
    }

    @Override
    public void ensureAllIndicesExist() throws OpenSearchException, IOException {
        // Indices are requested by definition name. The first failing definition ends the loop, so
        // later definitions are not checked.
        for (VocabularyDefinition def : vocabularyDefinitionRepo.findAll()) {
            osVocabularyEntryRepository.ensureIndexExists(def.getName());
        }
    }

    @Override
    public void save(VocabularyDefinition vd) {
        vocabularyDefinitionRepo.save(vd);
        // The definition stays saved even when this call fails, because the error is only logged.
        try {
            osVocabularyEntryRepository.ensureIndexExists(vd.getName());
        } catch (OpenSearchException | IOException e) {
            log.error("Failed to ensure index exists", e);
        }
    }

    @Override
    public Optional<VocabularyDefinition> findById(String id) {
        return vocabularyDefinitionRepo.findById(id);
    }

    @Override
    public VocabularyDefinition findCurrentByName(String name) {
        return vocabularyDefinitionRepo.findCurrentByName(name);
    }

    @Override
    public Collection<VocabularyDefinition> findAllLatest() {
        return vocabularyDefinitionRepo.findAllLatest();
    }

    @Override
    public List<VocabularyDefinition> findAll() {
        return vocabularyDefinitionRepo.findAll();
    }

}
