/*
 * Declares vocabulary lookups added on top of the shared OsRepository ones: a ranked free-text
 * search within one definition and a direct fetch of a single entry by its key.
 */
package de.sysaria.minf.registry.os.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.os.model.RankedDefinedObject;
import de.sysaria.minf.registry.os.repository.base.OsRepository;

import java.util.List;
import java.util.Optional;

public interface OsVocabularyEntryRepository extends OsRepository<VocabularyEntry> {
    public List<RankedDefinedObject<VocabularyEntry>> findByDefinitionAndQuery(String definitionName, String query);

    public Optional<VocabularyEntry> findByDefinitionAndKey(String definitionName, String key);
}
