/*
 * Spring Data MongoDB repository for entities keyed by String id, adding two JSON queries to the
 * custom operations: every stored version with a given definitionName, deleted ones included, and
 * the entity whose nextVersionUniqueId equals a given id.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.entity.Entity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface EntityRepository extends MongoRepository<Entity, String>, EntityRepositoryCustom {

    @Query("{ 'definitionName': ?0 }")
    List<Entity> findByDefinition(String definition);

    @Query("{ 'nextVersionUniqueId': ?0 }")
    Optional<Entity> findbyNextVersionUniqueId(String nextVersionUniqueId);

}
