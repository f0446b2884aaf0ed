/*
 * Writes vocabulary entries to the primary repository and mirrors them into the OpenSearch entry
 * repository, while all reads go to the primary repository only. Each write first merges the entry
 * with the current definition of its vocabulary, looked up by the entry's definition name. It then
 * stores the entry in the primary store and after that in the index. Index failures are logged and
 * swallowed, so the primary store can hold entries the index lacks, while primary-store failures
 * propagate. Deleting a vocabulary's entries also drops and recreates its index.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.os.repository.OsVocabularyEntryRepository;
import de.sysaria.minf.registry.repository.VocabularyDefinitionRepository;
import de.sysaria.minf.registry.repository.VocabularyEntryRepository;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VocabularyEntryServiceImpl implements VocabularyEntryService {

    private static final Logger log = LoggerFactory.getLogger(VocabularyEntryServiceImpl.class);

    @Autowired
    private VocabularyEntryRepository vocabularyEntryRepo;

    @Autowired
    private VocabularyDefinitionRepository vocabularyDefinitionRepo;

    @Autowired
    private OsVocabularyEntryRepository osVocabularyEntryRepo;

    @Override
    public void saveOrUpdateAll(List<VocabularyEntry> vocabularyEntries) {
        // merge with the current definitions, as saveOrUpdate does: the index needs merged entries
        vocabularyEntries.forEach(e -> PropertyDefinitionHelper.mergeWithDefinition(e,
                vocabularyDefinitionRepo.findCurrentByName(e.getDefinitionName()), true));
        // All entries are merged before anything is stored, so each one reaches both stores in
        // merged form. The definition lookup runs once per entry, even when several entries share
        // a vocabulary.
        vocabularyEntryRepo.saveOrUpdateAll(vocabularyEntries);
        try {
            // Any exception from the index is caught, not only I/O errors; the entries then remain
            // only in the primary store.
            osVocabularyEntryRepo.saveAll(vocabularyEntries);
        } catch (Exception e) {
            log.error("Failed to persist vocabulary entries in OS", e);
        }
    }

    @Override
    public void saveOrUpdate(VocabularyEntry e) {
        // merge with the current definition
        PropertyDefinitionHelper.mergeWithDefinition(e,
                vocabularyDefinitionRepo.findCurrentByName(e.getDefinitionName()), true);
        vocabularyEntryRepo.saveOrUpdate(e);
        try {
            osVocabularyEntryRepo.save(e);
        } catch (Exception e1) {
            log.error("Failed to persist vocabulary entry in OS", e1);
        }
    }

    @Override
    public void save(VocabularyEntry e) {
        // merge with the current definition
        PropertyDefinitionHelper.mergeWithDefinition(e,
                vocabularyDefinitionRepo.findCurrentByName(e.getDefinitionName()), true);
        // Differs from saveOrUpdate only in which primary repository method stores the entry; the
        // merge and the index write are the same.
        vocabularyEntryRepo.save(e);
        try {
            osVocabularyEntryRepo.save(e);
        } catch (Exception e1) {
            log.error("Failed to persist vocabulary entry in OS", e1);
        }
    }

    @Override
    public List<VocabularyEntry> findAll() {
        return vocabularyEntryRepo.findAll();
    }

    @Override
    public List<VocabularyEntry> findByDefinition(String name) {
        return vocabularyEntryRepo.findByDefinition(name);
    }

    @Override
    public Optional<VocabularyEntry> findById(String id) {
        return vocabularyEntryRepo.findById(id);
    }

    @Override
    public void deleteByVocabularyName(String name) {
        // Primary entries are removed before the index is touched, so if deleting or recreating
        // the index fails, the primary deletion still stands.
        vocabularyEntryRepo.deleteByVocabularyName(name);
        // The search index of the vocabulary is emptied too, by making it anew
        try {
            osVocabularyEntryRepo.deleteIndex(name);
            // Recreating right after the deletion leaves the vocabulary with an empty index
            // instead of none.
            osVocabularyEntryRepo.ensureIndexExists(name);
        } catch (Exception e) {
            log.error("Failed to clear vocabulary entries in OS", e);
        }
    }

    @Override
    public Optional<VocabularyEntry> findByDefinitionAndKey(String name, String key) {
        return vocabularyEntryRepo.findByDefinitionAndKey(name, key);
    }
    
    @Override
    public long countByDefinition(String name) {
        return vocabularyEntryRepo.countByDefinition(name);
    }

}
