/*
 * Implements the custom entity queries and bulk updates on MongoTemplate. Entities are versioned
 * documents sharing an entityId; the latest version is the one whose nextVersionUniqueId is null,
 * and many reads also skip documents flagged deleted. Composite entities list their layers by
 * entityId, which loadLayers resolves into a map and findLatestByDefinition uses to hide layers
 * from listings. Entities also carry a relatedEntityCache keyed by related entityId, refreshed by
 * updateRelatedEntityIds and wiped by clearRelatedEntityCaches. A text index over all fields is
 * ensured once the bean's dependencies are injected.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.entity.CachedEntity;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.view.helper.PropertyPreviewHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.index.TextIndexDefinition;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class EntityRepositoryCustomImpl implements EntityRepositoryCustom, InitializingBean {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private MongoOperations mongoOperations;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs at bean startup after injection; ensureIndex creates the wildcard text index only
        // if absent, enabling $text searches across every string field of entity documents.
        mongoOperations.indexOps(Entity.class).ensureIndex(TextIndexDefinition.forAllFields());
    }

    @Override
    public Optional<Entity> findLatestByEntityId(String entityId) {
        // Latest here means newest creationInstant among non-deleted versions, not the
        // nextVersionUniqueId check used elsewhere; the Optional is empty when no such version
        // exists.
        return findEarliestOrLatestByEntityId(entityId, Sort.Direction.DESC);
    }

    @Override
    public Optional<Entity> findEarliestByEntityId(String entityId) {
        return findEarliestOrLatestByEntityId(entityId, Sort.Direction.ASC);
    }

    @Override
    public void loadLayers(Entity e) {
        // A null or empty layer list returns early and leaves the entity's layers map as it was.
        if (e.getLayersEntityIds() == null || e.getLayersEntityIds().isEmpty()) {
            return;
        }
        // One query fetches the live latest versions of all layers; setLayers then replaces any
        // earlier map, and ids with no live latest version are simply left out of it.
        var layers = findLatestByEntityIds(e.getLayersEntityIds());
        e.setLayers(new HashMap<>(e.getLayersEntityIds().size()));
        e.getLayersEntityIds().forEach(id -> {
            layers.stream().filter(l -> l.getEntityId().equals(id)).findFirst()
                    .ifPresent(l -> e.getLayers().put(l.getEntityId(), l));
        });
    }

    @Override
    public Collection<Entity> findLatestByEntityIds(List<String> entityIds) {
        Query query = new Query();
        // All three conditions must hold: id in the list, no successor, and not deleted.
        query.addCriteria(Criteria.where("entityId").in(entityIds).and("nextVersionUniqueId").isNull().and("deleted").is(false));
        return mongoTemplate.find(query, Entity.class);
    }

    @Override
    public List<String> findAllEntityIds() {
        // Projects only entityId from every document in the "entity" collection with no filter or
        // grouping, so ids repeat once per stored version and deleted ones are included.
        ProjectionOperation projectionOperation = Aggregation.project("entityId");
        Aggregation aggregation = Aggregation.newAggregation(projectionOperation);
        AggregationResults<Entity> aggregationResults = mongoTemplate.aggregate(aggregation, "entity", Entity.class);
        return aggregationResults.getMappedResults().stream().map(Entity::getEntityId).toList();
    }

    @Override
    public Collection<Entity> findAllLatest(boolean includeDrafts) {
        if (includeDrafts) {
            // Templates are always excluded; drafts are excluded only when includeDrafts is false.
            return findLatestByCriteria(Criteria.where("template").is(false));
        }
        return findLatestByCriteria(Criteria.where("template").is(false).and("draft").is(false));
    }

    @Override
    public Collection<Entity> findLatestByDefinition(String definition, boolean includeDrafts) {
        Collection<Entity> entities;
        if (includeDrafts) {
            entities = findLatestByCriteria(Criteria.where("definitionName").is(definition).and("template").is(false));
        } else {
            entities = findLatestByCriteria(
                    Criteria.where("definitionName").is(definition).and("template").is(false).and("draft").is(false));
        }
        // Collects every layer id referenced by the fetched entities, then drops entities that
        // appear as someone's layer; e.g. composite C with layers [L1, L2] of the same definition
        // leaves only C.
        List<String> entityIds = entities.stream().filter(e -> e.getLayersEntityIds() != null).flatMap(e -> e.getLayersEntityIds().stream()).toList();
        entities = entities.stream().filter((Entity e) -> !entityIds.contains(e.getEntityId())).toList();
        return entities;
    }

    @Override
    public Collection<Entity> findLatestByCriteria(Criteria criteria) {
        Query query = new Query();
        if (criteria != null) {
            query.addCriteria(criteria);
        }
        // Deleted and superseded documents are always excluded on top of the caller's criteria; a
        // null criteria returns every live latest entity, templates and drafts included.
        query.addCriteria(Criteria.where("deleted").is(false));
        query.addCriteria(Criteria.where("nextVersionUniqueId").isNull());
        return mongoTemplate.find(query, Entity.class);
    }

    @Override
    public long countLatestByCriteria(Criteria criteria) {
        Query query = new Query();
        if (criteria != null) {
            query.addCriteria(criteria);
        }
        query.addCriteria(Criteria.where("nextVersionUniqueId").isNull().and("deleted").is(false));
        // Same live-latest filter as findLatestByCriteria, but counted on the server without
        // loading documents.
        return mongoTemplate.count(query, Entity.class);
    }

    @Override
    public void updateSourceInfo(Entity entity) {
        // Copies this entity's short_title value as text into sourceLabel of every entity whose
        // sourceEntityId is this entity's id; a missing short_title sets sourceLabel to null
        // rather than unsetting it.
        mongoTemplate.update(Entity.class).matching(Criteria.where("sourceEntityId").is(entity.getEntityId()))
                .apply(new Update().set("sourceLabel",
                        entity.get("short_title") == null ? null
                                : entity.get("short_title").getValue().asText()))
                .all();
    }

    @Override
    public void updateRelatedEntity(Collection<Entity> entities, Entity relatedEntity) {
        // Empty input returns early so no bulk update is issued.
        if (entities.isEmpty()) {
            return;
        }
        updateRelatedEntityIds(entities.stream().map(Entity::getEntityId).toList(), relatedEntity);
    }

    @Override
    public void updateRelatedEntityIds(Collection<String> entityIds, Entity relatedEntity) {
        if (entityIds.isEmpty()) {
            return;
        }
        // Writes a CachedEntity snapshot, with subproperty previews from PropertyPreviewHelper,
        // under relatedEntityCache.<related entityId>; only entityId is matched, so every version
        // of each listed entity gets it, old and deleted ones too.
        mongoTemplate.update(Entity.class).matching(Criteria.where("entityId").in(entityIds))
                .apply(new Update().set("relatedEntityCache." + relatedEntity.getEntityId(), new CachedEntity(relatedEntity,
                        PropertyPreviewHelper.get().extractSubproperties(relatedEntity.getPropertyDefinitions(), relatedEntity.getProperties()))))
                .all();
    }

    @Override
    public void clearRelatedEntityCaches() {
        // No matching criteria, so the cache field is removed from every entity document.
        mongoTemplate.update(Entity.class).apply(new Update().unset("relatedEntityCache")).all();
    }

    private Optional<Entity> findEarliestOrLatestByEntityId(String entityId, Sort.Direction direction) {
        Query query = new Query();
        // Both directions look only at non-deleted versions; findOne returns the first document
        // after the creationInstant sort.
        query.addCriteria(Criteria.where("entityId").is(entityId).and("deleted").is(false));
        query.with(Sort.by(direction, "creationInstant"));
        return Optional.ofNullable(mongoTemplate.findOne(query, Entity.class));
    }

    @Override
    public long countVersionsByEntityId(String entityId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("entityId").is(entityId).and("deleted").is(false));
        // Counts all non-deleted stored versions of the entity, the latest one included.
        return mongoTemplate.count(query, Entity.class);
    }

    @Override
    public long countByDefinition(String definition, boolean includeDrafts) {
        // Loads the full filtered list and counts it in memory, so the layer-hiding rule applies
        // and the count matches what findLatestByDefinition lists.
        return findLatestByDefinition(definition, includeDrafts).size();
    }

    @Override
    public long countByImportId(String importId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("importId").is(importId).and("deleted").is(false));
        return mongoTemplate.count(query, Entity.class);
    }

    @Override
    public String findDefinitionNameById(String uniqueId) {
        Query q = Query.query(Criteria.where("_id").is(uniqueId));
        // The projection fetches only definitionName besides _id; null is returned when no
        // document has this id.
        q.fields().include("definitionName");
        Entity e = mongoTemplate.findOne(q, Entity.class);
        if (e != null) {
            return e.getDefinitionName();
        }
        return null;
    }

    @Override
    public boolean getIsLatest(String uniqueId) {
        Query q = Query.query(Criteria.where("_id").is(uniqueId));
        q.fields().include("nextVersionUniqueId");
        Entity e = mongoTemplate.findOne(q, Entity.class);
        if (e != null) {
            // Latest means no successor; an unknown id yields false, the same as a superseded one.
            return (e.getNextVersionUniqueId() == null);
        }
        return false;
    }

    @Override
    public Collection<Entity> findByImportId(String importId) {
        Query query = new Query();
        // No deleted or version filter: every document carrying the import id is returned.
        query.addCriteria(Criteria.where("importId").is(importId));
        return mongoTemplate.find(query, Entity.class);
    }

    @Override
    public long removeImportIdByImportId(String importId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("importId").is(importId));
        // Strips importId from all matching documents and returns how many were actually modified.
        return mongoTemplate.updateMulti(query, new Update().unset("importId"), Entity.class).getModifiedCount();
    }

    @Override
    public List<String> findUsedLayerEntityIdsByDefinition(String name) {
        Query query = new Query();
        query.addCriteria(Criteria.where("definitionName").is(name));
        query.addCriteria(Criteria.where("deleted").is(false));
        query.addCriteria(Criteria.where("nextVersionUniqueId").isNull());
        query.fields().include("layersEntityIds");
        // Flattens layer ids from the live latest entities of the definition; an id repeats when
        // several entities share that layer.
        return mongoTemplate.find(query, Entity.class).stream().filter(e -> e.getLayersEntityIds() != null)
                .flatMap(e -> e.getLayersEntityIds().stream()).toList();
    }

    @Override
    public Optional<Entity> findCompositeForLayerEntityId(String entityId) {
        Query query = new Query();
        // An equality match on the array field finds documents whose layersEntityIds contains the
        // id; if several qualify, the first one returned is used, in no defined order.
        query.addCriteria(Criteria.where("layersEntityIds").is(entityId));
        query.addCriteria(Criteria.where("nextVersionUniqueId").isNull());
        query.addCriteria(Criteria.where("deleted").is(false));
        return mongoTemplate.find(query, Entity.class).stream().findFirst();
    }

}
