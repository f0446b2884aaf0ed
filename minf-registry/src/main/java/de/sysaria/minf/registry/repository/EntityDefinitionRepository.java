/*
 * Stores entity definitions in MongoDB and joins the standard CRUD methods with those of
 * EntityDefinitionRepositoryCustom; @Primary makes this bean win when several candidates of a
 * matching type exist.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.definition.EntityDefinition;

import java.util.List;

import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.repository.DeleteQuery;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

@Primary
public interface EntityDefinitionRepository extends MongoRepository<EntityDefinition, String>, EntityDefinitionRepositoryCustom {

    /**
     * Names are not treated as unique here: every document with exactly this name is returned, and
     * the list is empty if none match.
     */
    @Query("{ 'name': ?0 }")
    List<EntityDefinition> findByName(String name);

    /**
     * Removes every document whose name matches, not just the first one.
     */
    @DeleteQuery("{ 'name': ?0 }")
    void deleteByName(String name);
}
