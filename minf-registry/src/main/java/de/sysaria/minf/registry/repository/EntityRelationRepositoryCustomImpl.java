/*
 * Implements the custom relation lookup with a hand-built MongoTemplate query. Spring Data
 * attaches it to EntityRelationRepository because its name is the custom interface's name plus
 * Impl.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.entity.EntityRelation;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class EntityRelationRepositoryCustomImpl implements EntityRelationRepositoryCustom {

    /**
     * Injected into the field, so the template is set only after Spring creates the bean.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public Collection<EntityRelation> findAllByEntityUniqueId(String uniqueId) {
        // An $or over both ends finds a relation whether the entity is its source or its target,
        // and a self-relation is returned only once.
        Query query = Query.query(new Criteria().orOperator(Criteria.where("toUniqueId").is(uniqueId), Criteria.where("fromUniqueId").is(uniqueId)));
        return mongoTemplate.find(query, EntityRelation.class);
    }
}
