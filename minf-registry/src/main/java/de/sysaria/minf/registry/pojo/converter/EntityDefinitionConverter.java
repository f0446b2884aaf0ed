/*
 * Registered as a Spring component, this converter plugs EntityDefinition into the generic base
 * converter by supplying the POJO instance that base class fills.
 */
package de.sysaria.minf.registry.pojo.converter;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.pojo.EntityDefinitionPojo;
import de.sysaria.minf.registry.pojo.converter.base.BaseDefinitionConverter;

import org.springframework.stereotype.Component;

@Component
public class EntityDefinitionConverter extends BaseDefinitionConverter<EntityDefinition, EntityDefinitionPojo> {

    /**
     * Returns a new, empty instance on each call, so no two converted results share one object.
     */
    @Override
    protected EntityDefinitionPojo createPojo() {
        return new EntityDefinitionPojo();
    }
}
