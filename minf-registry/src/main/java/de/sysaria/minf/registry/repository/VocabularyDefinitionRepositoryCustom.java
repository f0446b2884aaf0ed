/*
 * Declares custom vocabulary definition queries: distinct names, latest versions overall or
 * filtered by a criteria, and the current definition for one vocabulary name.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

import java.util.Collection;
import java.util.List;

import org.springframework.data.mongodb.core.query.CriteriaDefinition;

public interface VocabularyDefinitionRepositoryCustom {

    List<String> findAllDefinitionNames();

    Collection<VocabularyDefinition> findLatestByCriteria(CriteriaDefinition criteria);

    Collection<VocabularyDefinition> findAllLatest();

    VocabularyDefinition findCurrentByName(String vocabularyName);

}
