/*
 * Declares the entity operations added on top of the shared OsRepository ones. It offers a ranked
 * free-text search within one definition, with an option to keep only layerable entities, a lookup
 * by external id, and deletion of one entity, which may throw OpenSearch or I/O errors.
 */
package de.sysaria.minf.registry.os.repository;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.os.model.RankedDefinedObject;
import de.sysaria.minf.registry.os.repository.base.OsRepository;

import java.io.IOException;
import java.util.Collection;

import org.opensearch.client.opensearch._types.OpenSearchException;
import org.springframework.stereotype.Repository;

@Repository
public interface OsEntityRepository extends OsRepository<Entity> {
    Collection<RankedDefinedObject<Entity>> findLatestByDefinitionAndQuery(EntityDefinition definition, String query, boolean layerablesOnly);

    Collection<Entity> findByExtId(String definition, String extId);

    void delete(Entity e) throws OpenSearchException, IOException;
}
