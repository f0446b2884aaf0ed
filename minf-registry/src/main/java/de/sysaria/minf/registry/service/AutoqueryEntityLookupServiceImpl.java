/*
 * Answers lookups for an entity definition by sending them to the vocabularies of its autoquery
 * properties. The current definition is loaded again on every call. resolve and canResolveId stop
 * at the first vocabulary that answers, while search concatenates the results from all of them. A
 * VocabularyLookupException from any vocabulary ends the loop and reaches the caller.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupException;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Autoquery lookups for an entity definition: each lookup goes to the vocabularies of the
 * definition's autoquery properties, in their defined order.
 */
@Component
public class AutoqueryEntityLookupServiceImpl implements AutoqueryEntityLookupService {

    @Autowired
    private EntityDefinitionService entityDefinitionService;

    @Autowired
    private VocabularyLookupService vocabularyLookupService;

    /**
     * First match wins; null when no autoquery vocabulary resolves the id.
     */
    @Override
    public VocabularyEntry resolve(String entityDefinitionName, String id) throws VocabularyLookupException {
        // Each call reloads the current definition, so a newly saved version takes effect on the
        // next lookup.
        for (VocabularyPropertyDefinition vpd : getAutoqueryProperties(entityDefinitionName)) {
            VocabularyEntry ve = vocabularyLookupService.resolve(vpd.getVocabulary(), id);
            if (ve != null) {
                return ve;
            }
        }
        return null;
    }

    @Override
    public boolean entityDefinitionAvailable(String entityDefinitionName) throws VocabularyLookupException {
        // True when the definition has at least one autoquery property; an unknown name gives
        // false.
        return !getAutoqueryProperties(entityDefinitionName).isEmpty();
    }

    @Override
    public boolean canResolveId(String entityDefinitionName, String id) throws VocabularyLookupException {
        for (VocabularyPropertyDefinition vpd : getAutoqueryProperties(entityDefinitionName)) {
            // Stops at the first vocabulary that knows the id, so later vocabularies are not
            // asked.
            if (vocabularyLookupService.canResolveId(vpd.getVocabulary(), id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<VocabularyEntry> search(String entityDefinitionName, String query) throws VocabularyLookupException {
        List<VocabularyEntry> result = new ArrayList<>();
        for (VocabularyPropertyDefinition vpd : getAutoqueryProperties(entityDefinitionName)) {
            // Results are appended in property order without removing duplicates, so an entry
            // found by two vocabularies appears twice.
            result.addAll(vocabularyLookupService.search(vpd.getVocabulary(), query));
        }
        return result;
    }

    /**
     * Empty for an unknown definition.
     */
    private List<VocabularyPropertyDefinition> getAutoqueryProperties(String entityDefinitionName) {
        // The current definition is the newest by creationInstant; the result is null for an
        // unknown name.
        EntityDefinition ed = entityDefinitionService.findCurrentByName(entityDefinitionName);
        return ed == null ? new ArrayList<>() : ed.getAutoqueryProperties();
    }

}
