/*
 * Checks an Entity against its EntityDefinition by registering yavi constraints on itself while it
 * is constructed. The definition name must match, and so must the version when the entity has one.
 * Each external identifier property gets a uniqueness predicate. Each property value gets a nested
 * PropertyValidator. Configuration problems reported by the property validators are collected
 * during the build, logged one by one, and then thrown together as a single
 * ValidationConfigurationException, so a half-configured validator is never returned.
 */
package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.builder.ValidatorBuilder;
import am.ik.yavi.constraint.CharSequenceConstraint;
import am.ik.yavi.constraint.LongConstraint;
import am.ik.yavi.constraint.ObjectConstraint;
import am.ik.yavi.core.ConstraintContext;

import de.sysaria.minf.registry.model.BaseDefinedObject;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;
import de.sysaria.minf.registry.model.vocabulary.ValidationEntityService;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityValidator extends ValidatorBuilder<Entity> {

    private static final Logger log = LoggerFactory.getLogger(EntityValidator.class);

    /**
     * Filled only by buildValidation from each PropertyValidator; an empty list after the build
     * means the configuration was accepted.
     */
    private final List<ValidationConfigurationException> configurationExceptions = new ArrayList<>();

    private final VocabularyLookupService vocabularyLookupService;

    private final ValidationEntityService entityService;

    private final AutoqueryEntityLookupService autoqueryLookupService;

    public EntityValidator(EntityDefinition ed, VocabularyLookupService vocabularyLookupService, AutoqueryEntityLookupService autoqueryLookupService,
                           ValidationEntityService entityService, boolean skipCompleteness) throws ValidationConfigurationException {

        // The lookup services must be assigned before buildValidation, because the constraints it
        // creates are handed these references through the getters and fields.
        this.vocabularyLookupService = vocabularyLookupService;
        this.entityService = entityService;
        this.autoqueryLookupService = autoqueryLookupService;
        buildValidation(ed, skipCompleteness);
        // Property validators report configuration errors instead of throwing, so checking once
        // here reports the errors of every property in one exception.
        if (!getConfigurationExceptions().isEmpty()) {
            configurationExceptions.forEach(x -> log.error("Validation configuration error", x));
            throw new ValidationConfigurationException("Errors occurred processing validation configuration", configurationExceptions);
        }
    }

    private void buildValidation(final EntityDefinition ed, boolean skipCompleteness) {
        // The version is compared only when the entity's version is above 0. With a definition at
        // version 3, an entity at version 0 skips the check, while one at version 2 is a
        // violation.
        constraint(BaseDefinedObject::getDefinitionName, "definitionName", c -> c.equalTo(ed.getName()))
                .constraintOnCondition((entity, constraintGroup) -> entity.getDefinitionVersion() > 0, (builder) ->
                        builder.constraint(BaseDefinedObject::getDefinitionVersion, "definitionVersion", c -> c.equalTo(ed.getVersion())));
        ed.getExternalIdentifierProperties().stream().forEach(exp -> {
            var uqc = new UniqueExternalIdentifierConstraint(ed, exp, getVocabularyLookupService(), getAutoqueryLookupService(), entityService);
            // The predicate receives the whole entity rather than one property value, because
            // uniqueness needs the definition and lookups; a violation is reported under the
            // identifier property's name.
            _object(e -> e, exp.getName(),
                    c -> c.predicate(uqc));
        });
        for (var pd : ed.getAllProperties()) {
            var pv = new PropertyValidator(pd, vocabularyLookupService, autoqueryLookupService, entityService, skipCompleteness);

            // Each property's value is taken from the entity by name and validated by that
            // property's own validator, nested under the name "_prop".
            nest(e -> e.get(pd.getName()), "_prop", pv.build());

            configurationExceptions.addAll(pv.getConfigurationExceptions());
        }
    }

    public List<ValidationConfigurationException> getConfigurationExceptions() {
        return configurationExceptions;
    }

    public VocabularyLookupService getVocabularyLookupService() {
        return vocabularyLookupService;
    }

    public ValidationEntityService getEntityService() {
        return entityService;
    }

    public AutoqueryEntityLookupService getAutoqueryLookupService() {
        return autoqueryLookupService;
    }
}
