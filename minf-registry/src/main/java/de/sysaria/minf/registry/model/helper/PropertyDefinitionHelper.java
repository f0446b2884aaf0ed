/*
 * Attaches definitions to a defined object's property tree, strips them off again, and converts
 * raw JSON or text into the typed value a simple definition names. mergeWithDefinition stamps the
 * definition's name, version and definitions on the object, then recursively matches each property
 * and nested property list by label, building a dotted path and collecting every unmatched
 * property as an UnknownProperty. The removeDefinitions methods walk the same tree and null out
 * every definition reference.
 */
package de.sysaria.minf.registry.model.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.sysaria.minf.registry.model.BaseDefinedObject;
import de.sysaria.minf.registry.model.BooleanPropertyValue;
import de.sysaria.minf.registry.model.DoublePropertyValue;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Data;

public class PropertyDefinitionHelper {

    private PropertyDefinitionHelper() {
    }

    /**
     * One property with no matching definition: path is the dotted identifier such as
     * "Person.address.street", label is the property's own label, and value is its text or null
     * when it has no value.
     */
    @Data
    @AllArgsConstructor
    public static class UnknownProperty {

        private String path;

        private String label;

        private String value;

    }

    /**
     * Merge property values with the corresponding definitions, i.e. adding the definition and if defined set
     * language property to null
     * @param definedObject the object to be merged with the definition
     * @param definition the definition itself
     * @param removeUnknown if set to true any property that does not have a definition will be removed from
     *                      the object, otherwise such properties are kept
     * @return a list of properties unknown to the given definition
     */
    public static List<UnknownProperty> mergeWithDefinition(BaseDefinedObject definedObject,
                                                            BaseDefinition definition,
                                                            boolean removeUnknown) {
        // The metadata is copied before any matching, so it is set even when the object has no
        // properties.
        definedObject.setDefinitionName(definition.getName());
        definedObject.setDefinitionVersion(definition.getVersion());
        definedObject.setPropertyDefinitions(definition.getAllProperties());
        List<UnknownProperty> unknownProperties = new ArrayList<>();

        // The definition name is the path root, so a top-level property "name" under definition
        // "Person" is reported as "Person.name".
        mergePropertiesWithDefinitions(
                definition.getName(),
                definedObject.getProperties(),
                definition.getAllProperties(),
                removeUnknown,
                unknownProperties
        );

        return unknownProperties;
    }


    /**
     * Merges one level of properties; results flow through the definitions set on each property,
     * the shared unknownProperties list and, when removeUnknown is true, removal from this list.
     */
    private static void mergePropertiesWithDefinitions(String path,
                                                       List<Property> properties,
                                                       List<PropertyDefinition> propertyDefinitions,
                                                       boolean removeUnknown,
                                                       List<UnknownProperty> unknownProperties) {
        if (properties != null) {
            List<Property> removeProperties = new ArrayList<>();
            properties
                    .stream()
                    .forEach(property -> {
                        // The first definition whose name equals the property's label wins; with a
                        // null definition list every property counts as unknown.
                        if (!mergePropertyWithDefinitions(
                                path,
                                property,
                                propertyDefinitions == null ? Optional.empty()
                                        : propertyDefinitions
                                        .stream()
                                        .filter(pd -> pd.getName().equals(property.getLabel()))
                                        .findFirst(),
                                removeUnknown,
                                unknownProperties
                        )) {
                            removeProperties.add(property);
                        }
                    });
            // Removal waits until the stream has finished walking the same list; with
            // removeUnknown false, unknown properties stay but are still reported.
            if (removeUnknown) {
                properties.removeAll(removeProperties);
            }
        }
    }

    /**
     * The caller has checked propertyLists for null, but null entries inside it are skipped; every
     * list gets the same definitions.
     */
    private static void mergePropertyListsWithDefinitions(String path,
                                                          List<PropertyList> propertyLists,
                                                          List<PropertyDefinition> propertyDefinitions,
                                                          boolean removeUnknown,
                                                          List<UnknownProperty> unknownProperties) {
        propertyLists
                .stream()
                .filter(propertyList -> propertyList != null)
                .forEach(propertyList -> {
                    // The same path is used for every list, so a list's position is not part of
                    // the identifier.
                    propertyList.setPropertyDefinitions(propertyDefinitions);
                    mergePropertiesWithDefinitions(
                            path,
                            propertyList.getProperties(),
                            propertyDefinitions,
                            removeUnknown,
                            unknownProperties
                    );
                });
    }

    /**
     * Returns true when a definition was found and attached, false when the property is unknown;
     * nested lists are merged either way.
     */
    private static boolean mergePropertyWithDefinitions(String path,
                                                        Property property,
                                                        Optional<PropertyDefinition> propertyDefinition,
                                                        boolean removeUnknown,
                                                        List<UnknownProperty> unknownProperties) {
        // E.g. path "Person" and label "address" give "Person.address", which becomes the path for
        // nested properties.
        String identifier = path + "." + property.getLabel();
        boolean result = true;
        if (propertyDefinition.isEmpty()) {
            unknownProperties.add(
                    new UnknownProperty(
                            identifier,
                            property.getLabel(),
                            property.getValue() == null ? null : property.getValue().asText()
                    )
            );
            result = false;
        } else {
            property.setDefinition(propertyDefinition.get());
            // remove a potential language from simple and vocabulary values if the definition
            // is not multilingual
            if ((propertyDefinition.get().isSimple() || propertyDefinition.get().isVocabulary())
                    && !propertyDefinition.get().isMultilingual()) {
                // Every value from valuesAsList loses its language, so a non-multilingual simple
                // or vocabulary property keeps no language on any value.
                property
                        .valuesAsList()
                        .forEach(v -> v.setLang(null));
            }
        }
        // Only a hierarchical definition supplies sub-definitions; when the property is unknown or
        // its definition is not hierarchical, the next branch passes an empty list, so every
        // nested property is reported unknown and, with removeUnknown, removed.
        if (property.getProperties() != null && propertyDefinition.isPresent()
                && HierarchicalPropertyDefinition.class.isAssignableFrom(propertyDefinition.get().getClass())) {
            mergePropertyListsWithDefinitions(
                    identifier,
                    property.getProperties(),
                    HierarchicalPropertyDefinition.class.cast(propertyDefinition.get()).getProperties(),
                    removeUnknown,
                    unknownProperties
            );
        } else if (property.getProperties() != null) {
            // we are out of luck - there are specified sublists ... and no definition
            mergePropertyListsWithDefinitions(
                    identifier,
                    property.getProperties(),
                    new ArrayList<>(0),
                    removeUnknown,
                    unknownProperties
            );
        }
        return result;
    }

    /**
     * Reverses mergeWithDefinition for each entity; unlike the nested lists below, this list must
     * not be null.
     */
    public static void removeDefinitionsFromEntities(List<Entity> entities) {
        entities.stream().forEach(PropertyDefinitionHelper::removeDefinitionsFromEntity);
    }

    public static void removeDefinitionsFromEntity(Entity entity) {
        entity.setPropertyDefinitions(null);
        removeDefinitionsFromProperties(entity.getProperties());
    }

    /**
     * With removeDefinitionsFromPropertyLists this walks the tree to any depth, clearing each
     * property's definition then its sublists; null lists end the walk.
     */
    public static void removeDefinitionsFromProperties(List<Property> properties) {
        if (properties == null) {
            return;
        }
        properties
                .stream()
                .forEach(property -> {
                    property.setDefinition(null);
                    removeDefinitionsFromPropertyLists(property.getProperties());
                });
    }

    public static void removeDefinitionsFromPropertyLists(List<PropertyList> propertyLists) {
        if (propertyLists == null) {
            return;
        }
        propertyLists
                .stream()
                .filter(propertyList -> propertyList != null)
                .forEach(propertyList -> {
                    // Each non-null list loses its attached definitions before its properties are
                    // visited.
                    propertyList.setPropertyDefinitions(null);
                    removeDefinitionsFromProperties(propertyList.getProperties());
                });
    }

    /**
     * With a simple definition the value type comes from the definition; otherwise the node's text
     * becomes a text value and the lang argument is not used.
     */
    public static PropertyValue transformJsonTree(PropertyDefinition definition, JsonNode node, String lang) {

        if (definition != null && definition.isSimple()) {
            String nodeAsText = node.asText();
            // Values of the form "xxx#text" carry a three-letter language prefix
            if (nodeAsText.length() > 4 && nodeAsText.charAt(3) == '#') {
                // E.g. "deu#Haus" sets lang to "deu" and replaces node with a text node "Haus";
                // "deu#" alone is too short and keeps the caller's lang.
                lang = nodeAsText.substring(0, 3);
                node = TextNode.valueOf(nodeAsText.substring(4));
            }

            SimplePropertyDefinition spd = SimplePropertyDefinition.class.cast(definition);
            // Array elements are converted one by one with the same definition and the language
            // found so far.
            if (node.isArray()) {
                PropertyValueList result = new PropertyValueList();
                for (JsonNode n : node) {
                    result.add(transformJsonTree(definition, n, lang));
                }
                return result;
            } else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN)) {
                // Only "true" or "1", case-insensitive, give true; any other text, including "yes"
                // or "0", gives false.
                return new BooleanPropertyValue(nodeAsText.equalsIgnoreCase(Boolean.TRUE.toString()) || nodeAsText.equalsIgnoreCase("1"), lang);
            } else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.FLOAT)) {
                try {
                    return new DoublePropertyValue(Double.parseDouble(nodeAsText), lang);
                } catch (NumberFormatException nfe) {
                    // Text that Double.parseDouble rejects falls back to Jackson's asDouble, which
                    // yields 0.0 when it cannot convert.
                    return new DoublePropertyValue(node.asDouble(), lang);
                }
            } else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.INT) && !node.isLong()) {
                try {
                    // Long nodes skip this branch and end up as text; for other nodes, text such
                    // as "42" parses directly.
                    return new IntegerPropertyValue(Integer.parseInt(nodeAsText), lang);
                } catch (NumberFormatException nfe) {
                    // For a number like 3.7, parseInt fails and asInt truncates to 3;
                    // unconvertible text yields Jackson's default 0.
                    return new IntegerPropertyValue(node.asInt(), lang);
                }
            } else {
                return new TextPropertyValue(nodeAsText, lang);
            }
        } else {
            return new TextPropertyValue(node.asText());
        }
    }

    /**
     * Value might be present as a textual value but needs to be of the boolean, float or int type
     * given by the definition.
     *
     * @param definition from definition (to determine type)
     * @param value      the possible textual property value
     * @return a new value which is transformed (or the old value if transformation is not possible or required)
     */
    public static PropertyValue transformIfRequiredAndPossible(PropertyDefinition definition, PropertyValue value) {
        // Null values, missing definitions and non-simple definitions come back as the same
        // instance.
        if (value == null || definition == null || !definition.isSimple()) {
            // nothing can be done
            return value;
        }
        SimplePropertyDefinition simpleDefinition = SimplePropertyDefinition.class.cast(definition);
        // A value list is rebuilt element by element, so the result is a new list even when no
        // element changes.
        if (PropertyValueList.class.isAssignableFrom(value.getClass())) {
            PropertyValueList result = new PropertyValueList();
            for (PropertyValue innerValue : PropertyValueList.class.cast(value).getValues()) {
                result.add(transformIfRequiredAndPossible(definition, innerValue));
            }
            return result;
        } else {
            // Each conversion runs only when the value is not already of the target type and keeps
            // its language; e.g. text "1" under BOOLEAN becomes true.
            if (simpleDefinition.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN)
                    && !BooleanPropertyValue.class.isAssignableFrom(value.getClass())) {
                return new BooleanPropertyValue(
                        value.asText().equalsIgnoreCase("true") || value.asText().equalsIgnoreCase("1"),
                        value.getLang()
                );
            } else if (simpleDefinition.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.FLOAT)
                    && !DoublePropertyValue.class.isAssignableFrom(value.getClass())) {
                try {
                    // Unparseable text, such as "abc" under FLOAT, falls through and is returned
                    // unchanged rather than replaced by a default.
                    return new DoublePropertyValue(Double.parseDouble(value.asText()), value.getLang());
                } catch (NumberFormatException e) {
                    // ignore ... nothing to do
                }
            } else if (simpleDefinition.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.INT)
                    && !IntegerPropertyValue.class.isAssignableFrom(value.getClass())) {
                try {
                    return new IntegerPropertyValue(Integer.parseInt(value.asText()), value.getLang());
                } catch (NumberFormatException e) {
                    // ignore ... nothing to do
                }
            }
        }
        return value;
    }

}
