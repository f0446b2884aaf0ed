/*
 * Looks up stored vocabulary definitions in MongoDB. The current definition for a name is the one
 * with the newest creationInstant, while the latest ones are those without a successor pointer.
 * findAllLatest is findLatestByCriteria with no caller filter.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.CriteriaDefinition;
import org.springframework.data.mongodb.core.query.Query;

public class VocabularyDefinitionRepositoryCustomImpl implements VocabularyDefinitionRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<String> findAllDefinitionNames() {
        // Distinct over all versions, so each name appears once however many versions it has.
        return mongoTemplate.findDistinct("name", VocabularyDefinition.class, String.class);
    }

    @Override
    public Collection<VocabularyDefinition> findLatestByCriteria(CriteriaDefinition criteria) {
        Query query = new Query();
        if (criteria != null) {
            // The caller's criteria are combined with the successor filter below; the results are
            // sorted by name.
            query.addCriteria(criteria);
        }
        query.with(Sort.by("name").ascending());
        // Latest means nextVersionUniqueId is null, so superseded versions are dropped.
        query.addCriteria(Criteria.where("nextVersionUniqueId").isNull());
        return mongoTemplate.find(query, VocabularyDefinition.class);
    }

    @Override
    public Collection<VocabularyDefinition> findAllLatest() {
        // Null adds no filter, so every latest definition is returned.
        return findLatestByCriteria(null);
    }

    @Override
    public VocabularyDefinition findCurrentByName(String vocabularyName) {
        Query query = new Query();
        query.addCriteria(Criteria.where("name").is(vocabularyName));
        // Newest creationInstant wins; returns null when no definition has this name.
        query.with(Sort.by(Sort.Direction.DESC, "creationInstant"));
        // findOne takes the first document in the descending sort, the newest.
        return mongoTemplate.findOne(query, VocabularyDefinition.class);
    }

}
