package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.core.CustomConstraint;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.vocabulary.ValidationEntityService;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;

/**
 * No other entity of the definition (templates aside) may carry a value of the external identifier
 * property. An entity without an entity id is new, so any match is another entity.
 */
public class UniqueExternalIdentifierConstraint implements CustomConstraint<Entity> {

    private final EntityDefinition entityDefinition;
    private final PropertyDefinition propertyDefinition;
    private final ValidationEntityService entityService;

    public UniqueExternalIdentifierConstraint(EntityDefinition entityDefinition, PropertyDefinition propertyDefinition,
            VocabularyLookupService vocabularyLookupService, AutoqueryEntityLookupService autoqueryLookupService,
            ValidationEntityService entityService) {
        this.entityDefinition = entityDefinition;
        this.propertyDefinition = propertyDefinition;
        this.entityService = entityService;
    }

    @Override
    public boolean test(Entity e) {
        // Templates claim no identifier: a copy saved as template keeps the values of its original
        if (e.isTemplate()) {
            return true;
        }
        for (Property p : e.get(propertyDefinition)) {
            for (PropertyValue v : p.valuesAsList()) {
                if (entityService.findByExternalIdentifier(entityDefinition.getName(), v.asText()).stream()
                        .anyMatch(other -> !other.isTemplate() && !other.getEntityId().equals(e.getEntityId()))) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String messageKey() {
        return "property.identifier.not_unique";
    }

    @Override
    public String defaultMessageFormat() {
        return "\"{0}\" is already the identifier of another entity";
    }
}
