/*
 * Declares lookups, saving and deletion of entity definitions by name, version, id and criteria,
 * plus a check that search indices exist.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.definition.EntityDefinition;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import org.opensearch.client.opensearch._types.OpenSearchException;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Service for entity definitions
 */
public interface EntityDefinitionService {

    /**
     * Resolves one exact version; the batch composeLayers caches the result per name and version.
     */
    EntityDefinition findByNameAndVersion(String name, long definitionVersion);

    /**
     * Used when composing a single entity, whatever version that entity records.
     */
    EntityDefinition findCurrentByName(String name);

    Collection<EntityDefinition> findAllCurrent();

    void save(EntityDefinition savedDefinition);

    Collection<EntityDefinition> findAllLatest();

    Optional<EntityDefinition> findById(String id);

    Collection<EntityDefinition> findByName(String name);

    void deleteByName(String name);

    Collection<EntityDefinition> findLatestByCriteria(Criteria criteria);

    void ensureAllIndicesExist() throws OpenSearchException, IOException;

}
