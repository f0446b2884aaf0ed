/*
 * MongoDB repository for entity relations; Spring Data merges in the custom lookup implemented in
 * EntityRelationRepositoryCustomImpl.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.entity.EntityRelation;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface EntityRelationRepository extends MongoRepository<EntityRelation, String>, EntityRelationRepositoryCustom {
}
