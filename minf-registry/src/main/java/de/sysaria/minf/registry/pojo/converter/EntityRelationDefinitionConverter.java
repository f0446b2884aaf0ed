/*
 * Spring component that plugs the relation-definition model and pojo types into the shared base
 * converter, inheriting its conversion logic unchanged and supplying only createPojo, which
 * returns a new empty EntityRelationDefinitionPojo on each call.
 */
package de.sysaria.minf.registry.pojo.converter;

import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;
import de.sysaria.minf.registry.pojo.EntityRelationDefinitionPojo;
import de.sysaria.minf.registry.pojo.converter.base.BaseDefinitionConverter;

import org.springframework.stereotype.Component;

@Component
public class EntityRelationDefinitionConverter extends BaseDefinitionConverter<EntityRelationDefinition, EntityRelationDefinitionPojo> {

    @Override
    protected EntityRelationDefinitionPojo createPojo() {
        return new EntityRelationDefinitionPojo();
    }
    
}
