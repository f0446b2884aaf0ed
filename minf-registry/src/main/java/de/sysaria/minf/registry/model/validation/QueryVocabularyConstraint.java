/*
 * Custom yavi constraint on a single string value: test chooses a plain vocabulary lookup or, when
 * the entity flag is set, a chain of entity checks, while messageKey and defaultMessageFormat
 * supply the violation text. A VocabularyLookupException from any lookup makes the value fail
 * instead of propagating.
 */
package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.core.CustomConstraint;

import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.vocabulary.ValidationEntityService;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupException;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;

/**
 * The value must resolve in the vocabulary, or for entity vocabularies to an entity: by entity
 * id, by external identifier or through the autoquery of that entity definition.
 */
public class QueryVocabularyConstraint implements CustomConstraint<String> {

    private final String vocabulary;
    private final VocabularyLookupService vocabularyLookupService;
    private final AutoqueryEntityLookupService autoqueryLookupService;
    private final ValidationEntityService entityService;
    /**
     * Chooses the branch in test: false means a plain vocabulary, true an entity definition named
     * by vocabulary.
     */
    private final boolean entity;

    public QueryVocabularyConstraint(String vocabulary, VocabularyLookupService vocabularyLookupService,
            AutoqueryEntityLookupService autoqueryLookupService, ValidationEntityService entityService, boolean entity) {
        this.vocabulary = vocabulary;
        this.vocabularyLookupService = vocabularyLookupService;
        this.autoqueryLookupService = autoqueryLookupService;
        this.entityService = entityService;
        this.entity = entity;
    }

    @Override
    public boolean test(String value) {
        // Null counts as valid; whether a value must be present is not checked here.
        if (value == null) {
            return true;
        }
        try {
            if (!entity) {
                return vocabularyLookupService.canResolveId(vocabulary, value);
            }
            // Stored entities are checked first, and either hit accepts the value without
            // consulting the autoquery service.
            if (entityService.findLatestByEntityId(value).isPresent()
                    || !entityService.findByExternalIdentifier(vocabulary, value).isEmpty()) {
                return true;
            }
            // Without an autoquery for this definition the value fails; canResolveId is called
            // only when one is available.
            return autoqueryLookupService.entityDefinitionAvailable(vocabulary)
                    && autoqueryLookupService.canResolveId(vocabulary, value);
        } catch (VocabularyLookupException e) {
            return false;
        }
    }

    @Override
    public String messageKey() {
        return "value.vocabulary.unresolved";
    }

    @Override
    public String defaultMessageFormat() {
        return "\"{0}\" is not a known entry of the vocabulary";
    }
}
