/*
 * Declares the operations for storing and reading vocabulary definitions and for making sure each
 * definition has a search index; the index operation can fail with OpenSearchException or
 * IOException.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.opensearch.client.opensearch._types.OpenSearchException;

public interface VocabularyDefinitionService {

    public void save(VocabularyDefinition vd);

    public Optional<VocabularyDefinition> findById(String id);

    public VocabularyDefinition findCurrentByName(String name);

    public Collection<VocabularyDefinition> findAllLatest();

    public List<VocabularyDefinition> findAll();
    
    public void ensureAllIndicesExist() throws OpenSearchException, IOException;

}
