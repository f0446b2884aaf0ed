/*
 * Declares a relation lookup that a query derived from a method name cannot express.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.entity.EntityRelation;

import java.util.Collection;

public interface EntityRelationRepositoryCustom {

    Collection<EntityRelation> findAllByEntityUniqueId(String uniqueId);
}
