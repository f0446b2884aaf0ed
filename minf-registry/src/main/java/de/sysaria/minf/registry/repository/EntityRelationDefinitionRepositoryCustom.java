/*
 * Declares the hand-written relation-definition queries that
 * EntityRelationDefinitionRepositoryCustomImpl backs with MongoTemplate: latest versions overall
 * or filtered by criteria, distinct names, one specific name and version, and the newest version
 * for one or several names.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.core.query.CriteriaDefinition;

public interface EntityRelationDefinitionRepositoryCustom {

    Collection<EntityRelationDefinition> findAllLatest();

    Collection<EntityRelationDefinition> findLatestByCriteria(CriteriaDefinition criteria);

    List<String> findAllDefinitionNames();

    EntityRelationDefinition findByNameAndVersion(String name, long version);

    EntityRelationDefinition findCurrentByName(String entityRelationName);

    Collection<EntityRelationDefinition> findCurrentByNames(List<String> entityRelationNames);

}
