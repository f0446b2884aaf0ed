/*
 * Declares the hand-written entity definition queries beyond the standard repository methods:
 * listing distinct definition names, with or without drafts, and fetching definitions by name and
 * version, by current name, as all latest ones, or as latest ones matching a criteria.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.definition.EntityDefinition;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.core.query.CriteriaDefinition;

public interface EntityDefinitionRepositoryCustom {

    List<String> findAllDefinitionNames();

    List<String> findAllDefinitionNames(boolean includeDrafts);

    EntityDefinition findByNameAndVersion(String name, long version);

    Collection<EntityDefinition> findLatestByCriteria(CriteriaDefinition criteria);

    EntityDefinition findCurrentByName(String entityDefinitionName);

    Collection<EntityDefinition> findAllLatest();

}
