/*
 * Implements the relation-definition custom queries directly against MongoTemplate. Two notions of
 * "current" coexist here: findCurrentByName and findCurrentByNames take the document with the
 * newest creationInstant per name, while findAllLatest and findLatestByCriteria take documents
 * whose nextVersionUniqueId is null, meaning no later version points past them. Callers mixing
 * both should not assume they always agree.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.CriteriaDefinition;
import org.springframework.data.mongodb.core.query.Query;

public class EntityRelationDefinitionRepositoryCustomImpl implements EntityRelationDefinitionRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public EntityRelationDefinition findCurrentByName(String entityRelationName) {
        
        Query query = new Query();
        query.addCriteria(Criteria.where("name").is(entityRelationName));
        // Sorting newest first makes findOne return the most recent version; with no match the
        // result is null.
        query.with(Sort.by(Sort.Direction.DESC, "creationInstant"));        
        return mongoTemplate.findOne(query, EntityRelationDefinition.class);
    }

    @Override
    public Collection<EntityRelationDefinition> findCurrentByNames(List<String> entityRelationNames) {        
        Query query = new Query();
        query.addCriteria(Criteria.where("name").in(entityRelationNames));
        query.with(Sort.by(Sort.Direction.DESC, "creationInstant"));
        Collection<EntityRelationDefinition> rels = mongoTemplate.find(query, EntityRelationDefinition.class);
        
        // Rows arrive newest first, so keeping only the first one seen per name leaves the newest
        // version of each; e.g. rows A v3, A v2, B v1 give {A v3, B v1}. The returned values view
        // of the HashMap has no defined order.
        Map<String, EntityRelationDefinition> distinctRelMap = new HashMap<>();
        for (EntityRelationDefinition rel : rels) {
            if (!distinctRelMap.containsKey(rel.getName())) {
                distinctRelMap.put(rel.getName(), rel);
            }
        }

        return distinctRelMap.values();
    }

    @Override
    public EntityRelationDefinition findByNameAndVersion(String name, long version) {
        Query query = new Query();
        query.addCriteria(Criteria.where("name").is(name));
        query.addCriteria(Criteria.where("version").is(version));
        return mongoTemplate.findOne(query, EntityRelationDefinition.class);
    }

    @Override
    public List<String> findAllDefinitionNames() {
        // Distinct runs over all stored versions, so each name appears once however many versions
        // exist.
        return mongoTemplate.findDistinct("name", EntityRelationDefinition.class, String.class);
    }

    @Override
    public Collection<EntityRelationDefinition> findAllLatest() {
        // A null criteria adds no extra filter, so only the no-successor condition and the name
        // sort apply.
        return findLatestByCriteria(null);
    }

    @Override
    public Collection<EntityRelationDefinition> findLatestByCriteria(CriteriaDefinition criteria) {
        Query query = new Query();
        if (criteria != null) {
            query.addCriteria(criteria);
        }
        query.with(Sort.by("name").ascending());
        // Only documents with no successor are returned, sorted by name ascending.
        query.addCriteria(Criteria.where("nextVersionUniqueId").isNull());
        return mongoTemplate.find(query, EntityRelationDefinition.class);
    }

}
