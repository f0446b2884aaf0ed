package de.sysaria.minf.registry.model.serialization.base;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.sysaria.minf.registry.model.BooleanPropertyValue;
import de.sysaria.minf.registry.model.DoublePropertyValue;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Generic Jackson deserializer for classes which inherit from
 * {@link de.sysaria.minf.registry.model.PropertyList}.
 *
 * @see de.sysaria.minf.registry.model.PropertyList
 */
public abstract class BasePropertyListDeserializer<T extends PropertyList, U extends BaseDefinition>
        extends StdDeserializer<T> {

    private static final long serialVersionUID = -6318915380659257038L;
    /**
     * Keys starting with this prefix (_value, _lang) are control keys. They are never read as
     * properties of their own.
     */
    private static final String DIRECT_FIELD_PREFIX = "_";

    public BasePropertyListDeserializer(Class<?> c) {
        super(c);
    }

    /**
     * Deserialization of a {@link de.sysaria.minf.registry.model.PropertyList}.
     * <p>
     * Calls the abstract {@link #createObject(JsonNode)} to initialize the object
     * and {@link #finalizeObject(PropertyList, JsonNode)} at the end. Calls
     * {@link #deserializePropertyObject(JsonNode, List, List)} with all
     * properties and property blocks of the matching
     * {@link de.sysaria.minf.registry.model.definition.BaseDefinition}.
     *
     * @throws IOException if any error during the deserialization occur
     */
    @Override
    public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
        JsonNode node = p.getCodec().readTree(p);
        T obj = createObject(node);
        // A null definition means no property definitions and no blocks, so every value is typed
        // by the fallbacks in getValue.
        U def = getDefinition(obj);

        obj.setProperties(new ArrayList<Property>());
        try {
            obj.setProperties(
                    deserializePropertyObject(node, def == null ? new ArrayList<PropertyDefinition>() : def.getAllProperties(), def == null ? null : def.getPropertyBlocks()).getProperties()
            );
            finalizeObject(obj, node);
        } catch (SerializationError e) {
            throw new IOException("Failed to deserialize obj", e);
        }
        return obj;
    }

    /**
     * Retrieves the definition for a {@link de.sysaria.minf.registry.model.PropertyList}.
     *
     * @return the {@link de.sysaria.minf.registry.model.definition.BaseDefinition}
     * matching the {@link de.sysaria.minf.registry.model.PropertyList}
     */
    protected abstract U getDefinition(T obj);

    /**
     * Creates an initialized {@link de.sysaria.minf.registry.model.PropertyList}.
     *
     * @param node the provided JSON tree
     * @return the initialized object
     */
    protected abstract T createObject(JsonNode node);

    /**
     * Finalize the process of initializing an object.
     *
     * @param obj  the initialized {@link de.sysaria.minf.registry.model.PropertyList}
     * @param node the provided JSON tree
     */
    protected void finalizeObject(T obj, JsonNode node) {
    }

    /**
     * Deserialize and load a {@link de.sysaria.minf.registry.model.Property} within a
     * {@link de.sysaria.minf.registry.model.PropertyList}.
     *
     * @param field   the field name
     * @param node    the provided JSON tree
     * @param def     a matching {@link de.sysaria.minf.registry.model.definition.PropertyDefinition}
     *                of the attribute
     * @return the deserialized Property
     * @throws SerializationError if there occurs a problem with the deserialization
     */
    private Property deserializeProperty(String field, JsonNode node, PropertyDefinition def) throws SerializationError {
        // Only hierarchical definitions supply definitions for nested objects. Any other
        // property's nested fields are read without definitions.
        List<PropertyDefinition> subDefs = (def != null && HierarchicalPropertyDefinition.class.isAssignableFrom(def.getClass()))
                ? HierarchicalPropertyDefinition.class.cast(def).getProperties()
                : new ArrayList<>(0);

        Property prop = new PropertyImpl();
        final String fieldName;
        String lang = null;

        // A field "title#en" gives name "title" and language "en". Only the first "#" splits, so
        // "a#b#c" gives language "b#c".
        if (field.contains("#")) {
            fieldName = field.substring(0, field.indexOf("#"));
            lang = field.substring(field.indexOf("#") + 1);
        } else {
            fieldName = field;
        }

        // The first element decides the array form. If it has "_value", the array is read as value
        // objects. Otherwise scalars become the value list and objects become nested lists.
        if (node.isArray() && !node.isEmpty()) {
            if (node.get(0).has(DIRECT_FIELD_PREFIX + "value")) {
                for (JsonNode subNode : node) {
                    if (subNode.has(DIRECT_FIELD_PREFIX + "value")) {
                        // The entry's "_lang" replaces any language from the field suffix. An
                        // entry without "_lang" gets null, even for a field like "title#en".
                        lang = subNode.has(DIRECT_FIELD_PREFIX + "lang")
                                ? subNode.get(DIRECT_FIELD_PREFIX + "lang").asText(null)
                                : null;
                        prop.addValue(getValue(subNode.get(DIRECT_FIELD_PREFIX + "value"), def, lang));
                    } else {
                        // Created once, so each further object element is kept as its own list.
                        if (prop.getProperties() == null) {
                            prop.setProperties(new ArrayList<Property>());
                        }
                        prop.getProperties().add(deserializePropertyObject(subNode, subDefs, null));
                    }
                }
            } else {
                // Elements that are neither scalars nor objects, such as nested arrays, are
                // dropped. Either result may be null.
                prop.setValue(getValueList(node, def, lang));
                prop.setProperties(getPropertyObjectList(node, subDefs));
            }
        } else if (node.isValueNode()) {
            prop.setValue(getValue(node, def, lang));
        } else if (node.isObject() && !node.isEmpty()) {
            // An object with "_value" is a single value with an optional "_lang"; its other keys
            // are ignored.
            if (node.has(DIRECT_FIELD_PREFIX + "value")) {
                lang = node.has(DIRECT_FIELD_PREFIX + "lang")
                        ? node.get(DIRECT_FIELD_PREFIX + "lang").asText(null)
                        : null;
                prop.setValue(getValue(node.get(DIRECT_FIELD_PREFIX + "value"), def, lang));
            } else {
                prop.setProperties(new ArrayList<Property>());
                prop.getProperties().add(deserializePropertyObject(node, subDefs, null));
            }
        } else {
            // Empty arrays and empty objects yield no property; the caller skips null.
            return null;
        }

        // The label is the name without the "#lang" suffix.
        prop.setLabel(fieldName);
        return prop;
    }

    /**
     * Load a nested list of {@link de.sysaria.minf.registry.model.PropertyList}. Calls
     * {@link #deserializePropertyObject(JsonNode, java.util.List, java.util.List)}
     * to load each nested PropertyObject.
     *
     * @param array a JSON array holding multiple JSON objects, which all are
     *              PropertyObjects
     * @param defs  a list of {@link de.sysaria.minf.registry.model.definition.PropertyDefinition}
     *              within the PropertyObject
     * @return the deserialized list of nested PropertyObjects
     * @throws SerializationError if there occurs a problem with the deserialization
     */
    private List<PropertyList> getPropertyObjectList(JsonNode array, List<PropertyDefinition> defs) throws SerializationError {
        List<PropertyList> list = new ArrayList<>();
        for (JsonNode node : array) {
            if (node.isObject()) {
                list.add(deserializePropertyObject(node, defs, null));
            }
        }
        // Null rather than an empty list when the array holds no objects.
        return list.isEmpty() ? null : list;
    }

    /**
     * Load a PropertyList. Loads each property using
     * {@link #deserializeProperty(String, JsonNode, PropertyDefinition)}.
     * Identifies properties within property blocks using the field names of
     * its JSON property nodes.
     *
     * @param node   the provided JSON tree
     * @param defs   a list of {@link de.sysaria.minf.registry.model.definition.PropertyDefinition}
     *               the PropertyList should hold
     * @param blocks a list of
     *               {@link de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock}
     *               the PropertyList is grouped within
     * @return the deserialized PropertyList
     * @throws SerializationError if there occurs a problem with the deserialization
     */
    private PropertyList deserializePropertyObject(JsonNode node, List<PropertyDefinition> defs, List<PropertyDefinitionBlock> blocks)
            throws SerializationError {
        final PropertyList properties = new PropertyList();

        final Iterator<Map.Entry<String, JsonNode>> fieldIterator = node.fields();
        while (fieldIterator.hasNext()) {
            Map.Entry<String, JsonNode> fieldEntry = fieldIterator.next();

            if (fieldEntry.getKey().startsWith(DIRECT_FIELD_PREFIX)) {
                continue;
            }

            // The first definition with exactly this key is used. A definition match takes
            // precedence over a block of the same name.
            final Optional<PropertyDefinition> def = defs.stream().filter(d -> d.getName().equals(fieldEntry.getKey())).findFirst();
            if (def.isEmpty() && blocks != null) {
                // Unnamed blocks never match. Nested calls pass no blocks, so block keys are only
                // recognised at the top level.
                final Optional<PropertyDefinitionBlock> bl = blocks.stream().filter(b -> b.getName() != null && b.getName().equals(fieldEntry.getKey())).findFirst();
                if (bl.isPresent()) {
                    final PropertyList pl = deserializePropertyObject(fieldEntry.getValue(), bl.get().getProperties(), null);
                    if (!pl.getProperties().isEmpty()) {
                        // A block's properties are merged into this list rather than kept as a
                        // nested object.
                        properties.addAll(pl.getProperties());
                    }
                    continue;
                }
            }

            final Property property = deserializeProperty(fieldEntry.getKey(), fieldEntry.getValue(), def.orElse(null));
            if (property != null) {
                properties.add(property);
            }
        }

        return properties;
    }

    /**
     * Retrieves a {@link de.sysaria.minf.registry.model.PropertyValue} for a JSON
     * node. Handles simple types, should no
     * {@link de.sysaria.minf.registry.model.definition.PropertyDefinition} be
     * provided for the JSON node.
     *
     * @param node the provided JSON tree
     * @param def  the defined {@link de.sysaria.minf.registry.model.definition.PropertyDefinition}
     *             for the JSON node
     * @param lang the provided language of the value (can be null)
     * @return the obtained property value
     */
    private PropertyValue getValue(JsonNode node, PropertyDefinition def, String lang) {
        if (def == null) {
            // Without a definition the type is guessed in a fixed order: double, boolean, int,
            // then text. A number too large for int, such as 3000000000, falls through to text.
            if (node.isDouble()) {
                return new DoublePropertyValue(node.asDouble(), lang);
            }
            if (node.isBoolean()) {
                return new BooleanPropertyValue(node.asBoolean(), lang);
            }
            if (node.canConvertToInt()) {
                return new IntegerPropertyValue(node.asInt(), lang);
            }
            // Text longer than five characters with "#" at index 3 is read as a three-letter
            // language prefix. "eng#Hello" becomes "Hello" with language "eng". In this branch and
            // the plain-text one below, the lang argument is not used.
            if (node.asText().length() > 5 && node.asText().charAt(3) == '#') {
                return new TextPropertyValue(node.asText().substring(4), node.asText().substring(0, 3));
            }
            return new TextPropertyValue(node.asText());
        }
        // With a definition, the typing is left to PropertyDefinitionHelper.
        return PropertyDefinitionHelper.transformJsonTree(def, node, lang);
    }

    /**
     * Deserialize a {@link de.sysaria.minf.registry.model.PropertyValueList} from a
     * JSON tree.
     *
     * @param array the JSON tree
     * @param def   a {@link de.sysaria.minf.registry.model.definition.PropertyDefinition}
     *              of the given JSON array
     * @param lang  the provided language of the value (can be null)
     * @return the deserialized PropertyValueList
     */
    private PropertyValueList getValueList(JsonNode array, PropertyDefinition def, String lang) {
        PropertyValueList list = new PropertyValueList();
        for (JsonNode node : array) {
            if (node.isValueNode()) {
                list.add(getValue(node, def, lang));
            }
        }

        // Null rather than an empty list when the array holds no scalar values.
        return list.isEmpty() ? null : list;
    }

}
