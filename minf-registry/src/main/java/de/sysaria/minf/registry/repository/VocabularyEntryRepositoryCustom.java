/*
 * Declares custom vocabulary entry operations, each scoped by a vocabulary definition name except
 * the saves: counting, query-string lookup, listing entries or their keys, deleting a whole
 * vocabulary's entries, and insert-or-update of one or many entries.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.util.List;

public interface VocabularyEntryRepositoryCustom {

    long countByDefinition(String definition);

    List<VocabularyEntry> findByDefinitionAndQuery(String definition, String query);

    void saveOrUpdate(VocabularyEntry vocabularyEntry);

    void saveOrUpdateAll(List<VocabularyEntry> vocabularyEntries);

    List<VocabularyEntry> findByDefinition(String vocabularyName);

    void deleteByVocabularyName(String vocabularyName);

    List<String> findKeysByDefinition(String vocabularyName);

}
