/*
 * Attaches property definitions from a definition to a defined object's property tree, and strips
 * those attached definitions from entities again. mergeWithDefinition copies the definition's
 * name, version and full property definition list onto the object. It then matches each property
 * by label to a definition of the same name, recursing into nested property lists with dotted
 * paths. Properties with no match come back as UnknownProperty records. The remove methods walk
 * the same tree of properties and lists in mutual recursion and set every definition reference to
 * null.
 */
package de.sysaria.minf.registry.view.helper;

import de.sysaria.minf.registry.model.BaseDefinedObject;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;
import lombok.Data;

// Merges property definitions into defined objects and their properties
// and removes the stored property definitions from entities again
@Component
public class PropertyDefinitionHelper {

    private static final Logger log = LoggerFactory.getLogger(PropertyDefinitionHelper.class);

    /**
     * Inner, non-static record of one unmatched property: its dotted path, its label and its value
     * as text, or null when the property has no value.
     */
    @Data
    @AllArgsConstructor
    public class UnknownProperty {
        private String path;
        private String label;
        private String value;
    }

    //Unknown properties are collected and only removed if removeUnknown is set
    public List<UnknownProperty> mergeWithDefinition(BaseDefinedObject e, BaseDefinition ed, boolean removeUnknown) {
        e.setDefinitionName(ed.getName());
        e.setDefinitionVersion(ed.getVersion());
        e.setPropertyDefinitions(ed.getAllProperties());
        List<UnknownProperty> unknownProperties = new ArrayList<>();
        // The path starts at the definition name, so a property "color" under definition "Car" is
        // reported as "Car.color".
        mergePropertiesWithDefinitions(ed.getName(), e.getProperties(), ed.getAllProperties(), removeUnknown, unknownProperties);
        return unknownProperties;
    }

    private void mergePropertiesWithDefinitions(String path, List<Property> ps, List<PropertyDefinition> pds, boolean removeUnknown, List<UnknownProperty> unknownProperties) {
        if(ps == null) return;
        List<Property> removeProperties = new ArrayList<>();
        ps.stream()
                .forEach(p -> {
                    // The first definition whose name equals the label wins and later duplicates
                    // are ignored; a null definition list makes every property unknown.
                    if(!mergePropertyWithDefinitions(path, p, pds == null ? Optional.empty(): pds.stream().filter(pd -> pd.getName().equals(p.getLabel())).findFirst(), removeUnknown, unknownProperties))
                        removeProperties.add(p);
                });
        // Removal waits until the stream has finished so the list is not changed while it is being
        // iterated; without removeUnknown, unknown properties stay in place but are still
        // reported.
        if(removeUnknown) ps.removeAll(removeProperties);
    }

    private void mergePropertyListsWithDefinitions(String path, List<PropertyList> pls, List<PropertyDefinition> pds, boolean removeUnknown, List<UnknownProperty> unknownProperties) {
        // The list itself must not be null, since the caller checks this; null entries inside it
        // are skipped.
        pls.stream()
                .filter(pl -> pl!=null)
                .forEach(pl -> {
                    pl.setPropertyDefinitions(pds);
                    mergePropertiesWithDefinitions(path, pl.getProperties(), pds, removeUnknown, unknownProperties);
                });
    }

    //Returns whether the property could be identified in the definition
    private boolean mergePropertyWithDefinitions(String path, Property p, Optional<PropertyDefinition> pd, boolean removeUnknown, List<UnknownProperty> unknownProperties) {
        String identifier = path + "." + p.getLabel();
        boolean result = true;
        if (pd.isEmpty()) {
            unknownProperties.add(new UnknownProperty(identifier, p.getLabel(), p.getValue() == null ? null : p.getValue().asText()));
            log.warn("Skipped merging unmatched property '{}'", identifier);
            result = false;
        } else {
            p.setDefinition(pd.get());
        }
        // Children are visited even when the parent was unmatched; only a hierarchical definition
        // supplies child definitions.
        if (p.getProperties() != null && pd.isPresent() && HierarchicalPropertyDefinition.class.isAssignableFrom(pd.get().getClass())) {
            mergePropertyListsWithDefinitions(identifier, p.getProperties(), HierarchicalPropertyDefinition.class.cast(pd.get()).getProperties(), removeUnknown, unknownProperties);
        } else if (p.getProperties() != null) {
            // An empty definition list makes every nested property unknown, so with removeUnknown
            // they are all dropped from their lists.
            mergePropertyListsWithDefinitions(identifier, p.getProperties(), new ArrayList<>(0), removeUnknown, unknownProperties);
        }

        return result;
    }

    public void removeDefinitionsFromEntities(List<Entity> entities) {
        entities.stream().forEach(e -> removeDefinitionsFromEntity(e));
    }

    public void removeDefinitionsFromEntity(Entity entity) {
        // Only the attached definitions are cleared; the definition name and version set during
        // merging stay on the entity.
        entity.setPropertyDefinitions(null);
        removeDefinitionsFromProperties(entity.getProperties());
    }

    public void removeDefinitionsFromProperties(List<Property> properties) {
        if(properties == null) return;
        properties.stream().forEach(p -> {
            p.setDefinition(null);
            removeDefinitionsFromPropertyLists(p.getProperties());
        });
    }

    public void removeDefinitionsFromPropertyLists(List<PropertyList> propertyLists) {
        if(propertyLists == null) return;
        // Null lists and null entries are skipped, which matches the merge pass, so a partly
        // merged tree can still be cleared.
        propertyLists.stream().filter(p -> p != null).forEach(p -> {
            p.setPropertyDefinitions(null);
            removeDefinitionsFromProperties(p.getProperties());
        });
    }
}
