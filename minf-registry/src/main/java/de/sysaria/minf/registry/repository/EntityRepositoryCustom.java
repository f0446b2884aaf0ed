/*
 * Declares the custom MongoDB queries for entities. Each entity is stored as a chain of versions
 * that share an entityId, each version carries a deleted flag, and a version is latest when
 * nextVersionUniqueId is null. The declared methods cover version lookup, counting, import
 * bookkeeping, cached previews of related entities and the layers that make up a composite entity.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.entity.Entity;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.mongodb.core.query.Criteria;

public interface EntityRepositoryCustom {

    /**
     * In the implementation this is the newest non-deleted version by creationInstant, not the one
     * selected by the successor pointer.
     */
    Optional<Entity> findLatestByEntityId(String entityId);

    Collection<Entity> findLatestByEntityIds(List<String> entityIds);

    Optional<Entity> findEarliestByEntityId(String entityId);

    /**
     * Counts stored versions that are not marked deleted.
     */
    long countVersionsByEntityId(String entityId);

    Collection<Entity> findLatestByDefinition(String definition, boolean includeDrafts);

    Collection<Entity> findAllLatest(boolean includeDrafts);

    /**
     * Null criteria keeps only the deleted and successor filters.
     */
    Collection<Entity> findLatestByCriteria(Criteria criteria);

    long countByDefinition(String definition, boolean includeDrafts);

    String findDefinitionNameById(String uniqueId);

    /**
     * False both for older versions and for ids that do not exist.
     */
    boolean getIsLatest(String uniqueId);

    long countByImportId(String importId);

    Collection<Entity> findByImportId(String importId);

    /**
     * Returns how many documents actually lost their importId.
     */
    long removeImportIdByImportId(String importId);

    long countLatestByCriteria(Criteria criteria);

    List<String> findAllEntityIds();

    void updateSourceInfo(Entity entity);

    void updateRelatedEntity(Collection<Entity> updateEntities, Entity relatedEntity);

    /**
     * Stores a preview of relatedEntity in every version of each listed entity.
     */
    void updateRelatedEntityIds(Collection<String> updateEntityIds, Entity relatedEntity);

    void clearRelatedEntityCaches();

    List<String> findUsedLayerEntityIdsByDefinition(String name);

    /**
     * Fills the entity's layers map from its layersEntityIds; call it before reading getLayers.
     */
    void loadLayers(Entity entity);

    Optional<Entity> findCompositeForLayerEntityId(String entityId);

}
