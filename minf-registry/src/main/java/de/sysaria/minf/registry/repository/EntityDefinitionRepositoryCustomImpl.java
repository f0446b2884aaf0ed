/*
 * Looks up stored entity definitions in MongoDB, where one name can have several stored versions.
 * The current definition for a name is chosen by newest creationInstant, while the latest ones are
 * those whose nextVersionUniqueId is null, so the two selections rest on different fields.
 * findAllLatest is findLatestByCriteria with no extra filter, and both forms of
 * findAllDefinitionNames return the same list.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.definition.EntityDefinition;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.CriteriaDefinition;
import org.springframework.data.mongodb.core.query.Query;

public class EntityDefinitionRepositoryCustomImpl implements EntityDefinitionRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public EntityDefinition findCurrentByName(String entityDefinitionName) {
        Query query = new Query();
        query.addCriteria(Criteria.where("name").is(entityDefinitionName));
        // Newest creationInstant wins; returns null when no definition has this name.
        query.with(Sort.by(Sort.Direction.DESC, "creationInstant"));
        // findOne returns the first document in the sort order, here the newest.
        return mongoTemplate.findOne(query, EntityDefinition.class);
    }

    @Override
    public EntityDefinition findByNameAndVersion(String name, long version) {
        Query query = new Query();
        // Name and version must both match; null when that pair is not stored.
        query.addCriteria(Criteria.where("name").is(name));
        query.addCriteria(Criteria.where("version").is(version));
        return mongoTemplate.findOne(query, EntityDefinition.class);
    }

    @Override
    public List<String> findAllDefinitionNames() {
        // Distinct over all versions, so a name with three stored versions is listed once.
        return mongoTemplate.findDistinct("name", EntityDefinition.class, String.class);
    }

    /**
     * Definitions carry no draft state, so every name is listed either way.
     */
    @Override
    public List<String> findAllDefinitionNames(boolean includeDrafts) {
        return findAllDefinitionNames();
    }

    @Override
    public Collection<EntityDefinition> findAllLatest() {
        // Null adds no caller filter, so the result is every definition without a successor,
        // sorted by name.
        return findLatestByCriteria(null);
    }

    @Override
    public Collection<EntityDefinition> findLatestByCriteria(CriteriaDefinition criteria) {
        Query query = new Query();
        if (criteria != null) {
            query.addCriteria(criteria);
        }
        query.with(Sort.by("name").ascending());
        // A definition is latest when no newer version points from it, that is, when
        // nextVersionUniqueId is null.
        query.addCriteria(Criteria.where("nextVersionUniqueId").isNull());
        return mongoTemplate.find(query, EntityDefinition.class);
    }

}
