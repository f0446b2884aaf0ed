/*
 * Property definition pointing to another entity through a relation name and its resolved
 * definition, inheriting the hierarchical behaviour.
 */
package de.sysaria.minf.registry.model.definition;

import de.sysaria.minf.registry.RegistryConstants;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RelationPropertyDefinition extends HierarchicalPropertyDefinition {

    private static final long serialVersionUID = -7111385809713485901L;

    private String relation;

    private EntityRelationDefinition relationDefinition;

    /**
     * An unset DEFAULT is reported as COLLECTION, while any other configured method passes through
     * unchanged.
     */
    @Override
    public RegistryConstants.PropertyCompositionMethods getCompositionMethod() {
        return (super.getCompositionMethod().equals(RegistryConstants.PropertyCompositionMethods.DEFAULT) ? RegistryConstants.PropertyCompositionMethods.COLLECTION : super.getCompositionMethod());
    }

}
