/*
 * Spring Data MongoDB repository for relation definitions keyed by String id, combining generated
 * CRUD with the custom queries of EntityRelationDefinitionRepositoryCustom; @Primary makes it win
 * where several beans of this type are candidates.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;

import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.repository.DeleteQuery;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

@Primary
public interface EntityRelationDefinitionRepository extends MongoRepository<EntityRelationDefinition, String>, EntityRelationDefinitionRepositoryCustom {

    @Query("{ 'name': ?0 }")
    List<EntityRelationDefinition> findByName(String name);

    /**
     * Removes every stored document with that name, so all versions of the relation go at once,
     * not only the current one.
     */
    @DeleteQuery("{ 'name': ?0 }")
    void deleteByName(String entityRelationName);
}
