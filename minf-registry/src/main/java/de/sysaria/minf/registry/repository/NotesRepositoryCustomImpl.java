/*
 * Selects the notes visible right now with MongoTemplate: enabled, with a display date already
 * reached, and either no expiration date or one not yet passed.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.Note;

import java.time.Instant;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class NotesRepositoryCustomImpl implements NotesRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    @Override
    public List<Note> findAllDisplayed() {

        Query query = new Query();
        query.addCriteria(Criteria.where("enabled").is(true));
        query.addCriteria(Criteria.where("displayDate").lte(Instant.now()));
        // A note without any expirationDate field stays visible indefinitely, while a field
        // present but set to null matches neither branch; Instant.now() is read separately here
        // and above, so the two bounds can differ slightly.
        query.addCriteria(new Criteria().orOperator(Criteria.where("expirationDate").exists(false), Criteria.where("expirationDate").gte(Instant.now())));
        return mongoTemplate.find(query, Note.class);
    }

}
