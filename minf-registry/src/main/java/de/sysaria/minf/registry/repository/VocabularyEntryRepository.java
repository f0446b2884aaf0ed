package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface VocabularyEntryRepository extends MongoRepository<VocabularyEntry, String>, VocabularyEntryRepositoryCustom {

    /**
     * Definition name and key are unique together, so at most one entry matches.
     */
    @Query("{ 'definitionName': ?0, 'key': ?1 }")
    Optional<VocabularyEntry> findByDefinitionAndKey(String definitionName, String key);

}
