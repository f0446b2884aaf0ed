package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.entity.Entity;

import java.util.Collection;
import java.util.Map;

/**
 * Interface defining entity relation operations
 */
public interface EntityRelationService {

  /**
   * Retrieves all entities that are related to the given entity
   *
   * @param entity the entity
   * @param cacheMap the current cache map
   * @return related entities as collection
   */
  Collection<Entity> getRelatedEntities(Entity entity, Map<String, Entity> cacheMap);

  /**
   * Refreshes the related entity cache for the given entity
   *
   * @param entity the entity
   */
  void refreshRelatedEntityCache(final Entity entity);

  /** For refreshing whole cache */
  void refreshRelatedEntityCache();

  /**
   * Puts cachedEntity into the related entity cache of updateEntity, replacing an entry for the
   * same entity id.
   */
  void updateCacheEntries(Entity updateEntity, Entity cachedEntity);

}
