/*
 * Finds Entity records: the latest entity for an id, which may be absent, and every entity
 * matching an external identifier given by scheme and name.
 */
package de.sysaria.minf.registry.model.vocabulary;

import de.sysaria.minf.registry.model.entity.Entity;

import java.util.Collection;
import java.util.Optional;

public interface ValidationEntityService {

    Optional<Entity> findLatestByEntityId(String entityId);
    
    Collection<Entity> findByExternalIdentifier(String scheme, String name);

}
