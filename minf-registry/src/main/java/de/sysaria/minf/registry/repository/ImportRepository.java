/*
 * Spring Data MongoDB repository for Import records keyed by String id, adding a lookup of every
 * import whose sourceEntityId equals the given value.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.Import;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ImportRepository extends MongoRepository<Import, String> {

    @Query("{ 'sourceEntityId': ?0 }")
    List<Import> findBySourceEntityId(String sourceEntityId);

}
