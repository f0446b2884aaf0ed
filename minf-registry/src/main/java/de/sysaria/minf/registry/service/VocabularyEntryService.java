package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.util.List;
import java.util.Optional;

public interface VocabularyEntryService {

    /**
     * Like save and saveOrUpdate, the implementation merges these entries with their current
     * definition before they are stored.
     */
    void saveOrUpdateAll(List<VocabularyEntry> vocabularyEntries);

    void saveOrUpdate(VocabularyEntry e);

    List<VocabularyEntry> findAll();

    List<VocabularyEntry> findByDefinition(String definitionName);
    
    Optional<VocabularyEntry> findById(String id);

    void deleteByVocabularyName(String name);

    Optional<VocabularyEntry> findByDefinitionAndKey(String definitionName, String key);

    void save(VocabularyEntry vocabularyEntry);

    long countByDefinition(String name);

}
