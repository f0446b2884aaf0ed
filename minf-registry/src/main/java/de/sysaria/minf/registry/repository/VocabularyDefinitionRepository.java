/*
 * Stores vocabulary definitions in MongoDB with the custom methods of
 * VocabularyDefinitionRepositoryCustom; @Primary makes it the preferred bean when several of a
 * matching type exist.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.repository.MongoRepository;

@Primary
public interface VocabularyDefinitionRepository extends MongoRepository<VocabularyDefinition, String>, VocabularyDefinitionRepositoryCustom {
}
