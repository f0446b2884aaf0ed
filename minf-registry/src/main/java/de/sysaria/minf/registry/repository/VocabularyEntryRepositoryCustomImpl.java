/*
 * Reads and writes vocabulary entries in MongoDB, keyed by the pair of definition name and key.
 * saveOrUpdate looks that pair up first and reuses the stored uniqueId, so saving an entry again
 * replaces it. saveOrUpdateAll repeats this for each entry. The remaining methods count, search,
 * list, delete or list the keys of all entries of one definition.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class VocabularyEntryRepositoryCustomImpl implements VocabularyEntryRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public long countByDefinition(String definition) {
        // Counts every entry stored under the definition name.
        return mongoTemplate.count(Query.query(Criteria.where("definitionName").is(definition)), VocabularyEntry.class);
    }

    @Override
    public List<VocabularyEntry> findByDefinitionAndQuery(String definition, String query) {
        // Case-insensitive substring match on key or primary value
        Pattern p = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        // Pattern.quote makes regex characters in the query literal, so a search for a.b matches
        // only that text and not axb. The query must not be null, because Pattern.quote reads it.
        return mongoTemplate.find(Query.query(Criteria.where("definitionName").is(definition)
                .orOperator(Criteria.where("key").regex(p), Criteria.where("primaryValue").regex(p))), VocabularyEntry.class);
    }

    @Override
    public void saveOrUpdate(VocabularyEntry vocabularyEntry) {
        // An existing entry with the same definition and key passes on its uniqueId, so the save
        // replaces it instead of adding a duplicate.
        VocabularyEntry eExist = mongoTemplate.findOne(Query.query(Criteria.where("key").is(vocabularyEntry.getKey())
                .and("definitionName").is(vocabularyEntry.getDefinitionName())), VocabularyEntry.class);
        if (eExist != null) {
            vocabularyEntry.setUniqueId(eExist.getUniqueId());
        }
        // MongoTemplate.save inserts when uniqueId is null and otherwise replaces the document
        // with that id.
        mongoTemplate.save(vocabularyEntry);
    }

    @Override
    public void saveOrUpdateAll(List<VocabularyEntry> vocabularyEntries) {
        // One lookup and one save per entry, in list order. If two entries in the list have the
        // same definition and key, the first is inserted and the second finds it and replaces it,
        // so the later one is stored.
        for (VocabularyEntry ve : vocabularyEntries) {
            saveOrUpdate(ve);
        }
    }

    @Override
    public List<VocabularyEntry> findByDefinition(String vocabularyName) {
        return mongoTemplate.find(Query.query(Criteria.where("definitionName").is(vocabularyName)), VocabularyEntry.class);
    }

    @Override
    public void deleteByVocabularyName(String vocabularyName) {
        // Removes every entry of the vocabulary in one delete.
        mongoTemplate.remove(Query.query(Criteria.where("definitionName").is(vocabularyName)), VocabularyEntry.class);
    }

    @Override
    public List<String> findKeysByDefinition(String vocabularyName) {
        // Distinct keys, so each key is listed once.
        return mongoTemplate.findDistinct(Query.query(Criteria.where("definitionName").is(vocabularyName)), "key",
                VocabularyEntry.class, String.class);
    }

}
