/*
 * Declares lookups against vocabularies named by definition: key checks, query search, key
 * resolution, availability checks and fetches, each of which can throw VocabularyLookupException.
 */
package de.sysaria.minf.registry.model.vocabulary;

import java.util.List;

public interface VocabularyLookupService {

    boolean canResolveId(String definitionName, String key) throws VocabularyLookupException;

    List<VocabularyEntry> search(String definitionName, String query) throws VocabularyLookupException;

    VocabularyEntry resolve(String definitionName, String key) throws VocabularyLookupException;

    boolean vocabularyAvailable(String definitionName) throws VocabularyLookupException;

    /**
     * Unlike the other methods, takes the definition object and a node id rather than a definition
     * name and key.
     */
    VocabularyEntry fetch(VocabularyDefinition definition, String nodeId) throws VocabularyLookupException;
}
