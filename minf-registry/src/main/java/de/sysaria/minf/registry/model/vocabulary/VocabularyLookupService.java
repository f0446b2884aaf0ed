package de.sysaria.minf.registry.model.vocabulary;

import java.util.List;

/**
 * Operations on a named vocabulary: check that it is available, test whether an identifier
 * resolves, resolve it to a VocabularyEntry, and search entries by query. Each may throw
 * VocabularyLookupException.
 */
public interface VocabularyLookupService {

    boolean canResolveId(String definitionName, String identifier) throws VocabularyLookupException;

    List<VocabularyEntry> search(String definitionName, String query)
            throws VocabularyLookupException;

    VocabularyEntry resolve(String definitionName, String identifier) throws VocabularyLookupException;

    boolean vocabularyAvailable(String definitionName) throws VocabularyLookupException;

}
