/*
 * Copies the common fields of a registry object from a Jackson JsonNode tree onto an object the
 * caller has already created, then rebuilds its property list. Scalar fields are read through
 * small helpers that give null, false or 0 when a key is absent. Properties are walked
 * recursively: collectProperties turns each JSON field into a Property that holds either values or
 * nested PropertyLists, and collectHierarchicalProperties re-enters collectProperties for every
 * nested object. collectValues flattens scalars, "@value"/"@reference" objects and arrays into
 * typed PropertyValue objects.
 */
package de.sysaria.minf.registry.model.serialization.base;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.sysaria.minf.registry.model.BaseDefinedObject;
import de.sysaria.minf.registry.model.BasePropertyValue;
import de.sysaria.minf.registry.model.BooleanPropertyValue;
import de.sysaria.minf.registry.model.DoublePropertyValue;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StdDeserializer's deserialize(JsonParser, DeserializationContext) is not implemented here, so
 * each concrete subclass must supply it and can call deserialize(obj, node) for the shared part.
 */
public abstract class BaseDefinedObjectDeserializer<T extends BaseDefinedObject> extends StdDeserializer<T> {
    private static final Logger log = LoggerFactory.getLogger(BaseDefinedObjectDeserializer.class);

    private static final long serialVersionUID = -873181459316190280L;

    protected BaseDefinedObjectDeserializer(Class<?> c) {
        super(c);
    }
    
    /**
     * Absent keys leave text fields null, flags false and the version 0. The JSON keys do not all
     * match the setter names, for example "sourceId" feeds setSourceEntityId and "definition_name"
     * feeds setDefinitionName.
     */
    public void deserialize(T obj, JsonNode node) throws IOException, JacksonException {
        obj.setUniqueId(getTextValueIfExists("uniqueId", node));
        obj.setDefinitionName(getTextValueIfExists("definition_name", node));
        obj.setDefinitionVersion(getIntValue("definition_version", node));
        obj.setReadOnly(getBooleanValue("readOnly", node));
        obj.setPublished(getBooleanValue("published", node));
        obj.setDraft(getBooleanValue("draft", node));
        obj.setValid(getBooleanValue("valid", node));
        obj.setTemplate(getBooleanValue("template", node));
        obj.setDeleted(getBooleanValue("deleted", node));
        
        obj.setSourceEntityId(getTextValueIfExists("sourceId", node));
        obj.setSourceLabel(getTextValueIfExists("sourceLabel", node));
        String creation = getTextValueIfExists("creation", node);
        if (creation != null) {
            try {
                // Instant.parse needs ISO-8601 instant text with an offset; if parsing fails, the
                // error is only logged and the creation instant stays unset, so one bad timestamp
                // does not stop the rest of the object from loading.
                obj.setCreationInstant(Instant.parse(creation));
            } catch (DateTimeParseException e) {
                log.error("Failed to parse creation time with selected formatter", e);
            }
        }

        deserializeProperties(obj, node);
        deserializeLayers(obj, node);
    }

    private void deserializeProperties(T obj, JsonNode node) {
        // The list is replaced before the key check, so even an object without "properties" ends
        // up with an empty list, not a null or a leftover one.
        obj.setProperties(new ArrayList<>());

        if (!node.has("properties")) {
            return;
        }

        // fields() yields nothing for a non-object node, so a "properties" array or scalar
        // produces no properties.
        Iterator<Map.Entry<String, JsonNode>> propertyFieldIterator = node.get("properties").fields();
        collectProperties(propertyFieldIterator, obj, node);
    }

    private void deserializeLayers(T entity, JsonNode node) {
        //TODO: Layer Deserializer
    }

    private void collectProperties(Iterator<Map.Entry<String, JsonNode>> propertyFieldIterator, PropertyList pl, JsonNode node) {
        while (propertyFieldIterator.hasNext()) {
            Map.Entry<String, JsonNode> propertyEntry = propertyFieldIterator.next();

            Property p = new PropertyImpl();
            p.setLabel(propertyEntry.getKey());

            List<PropertyValue> propertyValues = null;
            if (propertyEntry.getValue().isArray() && !propertyEntry.getValue().isEmpty()) {
                if (propertyEntry.getValue().get(0).isObject() && !propertyEntry.getValue().get(0).has("@value") && !propertyEntry.getValue().get(0).has("@reference")) {
                    p.setProperties(new ArrayList<>());
                    collectHierarchicalPropertyLists(p.getProperties(), propertyEntry.getValue());
                } else {
                    propertyValues = collectValues(propertyEntry.getValue());
                }
            } else if (propertyEntry.getValue().isObject()) {
                if (propertyEntry.getValue().has("@value") || propertyEntry.getValue().has("@reference")) {
                    propertyValues = collectValues(propertyEntry.getValue());
                } else {
                    p.setProperties(new ArrayList<>());
                    collectHierarchicalPropertyLists(p.getProperties(), propertyEntry.getValue());
                }
            } else {
                propertyValues = collectValues(propertyEntry.getValue());
            }

            // A single value is stored directly, and several are wrapped. For example, ["a","b"]
            // becomes a PropertyValueList of two TextPropertyValues, while "a" stays a single
            // TextPropertyValue.
            if (propertyValues != null && !propertyValues.isEmpty()) {
                if (propertyValues.size() == 1) {
                    p.setValue(propertyValues.get(0));
                } else {
                    p.setValue(new PropertyValueList(propertyValues));
                }
            }

            // A property is added only if it ended up with values or a non-empty child list.
            // Entries such as "x": null or "x": [] produce neither and are dropped here.
            if (!p.valuesAsList().isEmpty() || (p.getProperties() != null && !p.getProperties().isEmpty())) {
                pl.add(p);
            }
        }
    }

    /**
     * An array gives one PropertyList per element; a single object gives exactly one. A non-object
     * element yields an empty PropertyList because its fields() iterator is empty.
     */
    private void collectHierarchicalPropertyLists(List<PropertyList> pl, JsonNode node) {
        if (node.isArray()) {
            for (JsonNode plNode : node) {
                pl.add(collectHierarchicalProperties(plNode));
            }
        } else {
            pl.add(collectHierarchicalProperties(node));
        }
    }

    private PropertyList collectHierarchicalProperties(JsonNode node) {
        PropertyList pl = new PropertyList();
        Iterator<Map.Entry<String, JsonNode>> propertyFieldIterator = node.fields();
        collectProperties(propertyFieldIterator, pl, node);
        return pl;
    }

    private List<PropertyValue> collectValues(JsonNode node) {
        List<PropertyValue> values = new ArrayList<>();
        if (node.isValueNode()) {
            BasePropertyValue<?> pv = getPropertyValue(node);
            if (pv != null) {
                values.add(pv);
            }
        } else if (node.isObject()) {
            BasePropertyValue<?> pv;
            if (node.has("@reference")) {
                pv = getPropertyValue(node.get("@reference"));
            } else {
                pv = getPropertyValue(node.get("@value"));
            }

            if (pv != null) {
                JsonNode langNode = node.get("@lang");
                if (langNode != null && !langNode.isMissingNode() && !langNode.isNull()) {
                    pv.setLang(node.get("@lang").asText());
                }
                values.add(pv);
            }
        } else {
            // Is array
            for (JsonNode v : node) {
                values.addAll(collectValues(v));
            }
        }
        return values;
    }

    private BasePropertyValue<?> getPropertyValue(JsonNode node) {
        if (node != null && !node.isMissingNode() && !node.isNull()) {
            // Only boolean, double and int nodes keep their type. Longs, floats and big numbers
            // fall through to text via asText. JSON null gives no value.
            if (node.isBoolean()) {
                return new BooleanPropertyValue(node.asBoolean());
            } else if (node.isDouble()) {
                return new DoublePropertyValue(node.asDouble());
            } else if (node.isInt()) {
                return new IntegerPropertyValue(node.asInt());
            } else {
                return new TextPropertyValue(node.asText());
            }
        }

        return null;
    }

    /**
     * The text is taken with asText, so a present JSON null gives the string "null" rather than
     * Java null.
     */
    protected String getTextValueIfExists(String field, JsonNode node) {
        if (node.has(field)) {
            return node.get(field).asText();
        }

        return null;
    }

    /**
     * asBoolean also yields true for the text "true" and for non-zero integers; anything else
     * gives false.
     */
    protected boolean getBooleanValue(String field, JsonNode node) {
        if (node.has(field)) {
            return node.get(field).asBoolean();
        }

        return false;
    }

    /**
     * asInt truncates floating numbers, parses numeric text, and gives 0 for text that is not
     * numeric.
     */
    protected int getIntValue(String field, JsonNode node) {
        if (node.has(field)) {
            return node.get(field).asInt();
        }

        return 0;
    }

    /**
     * Follows the same pattern as getIntValue, but uses asDouble; the default is 0.
     */
    protected double getDoubleValue(String field, JsonNode node) {
        if (node.has(field)) {
            return node.get(field).asDouble();
        }

        return 0;
    }

    /**
     * Follows the same pattern with asLong; the default is 0.
     */
    protected long getLongValue(String field, JsonNode node) {
        if (node.has(field)) {
            return node.get(field).asLong();
        }

        return 0;
    }

    /**
     * If the <code>field</code> entry of the <code>JsonNode</code> exists, this method parses its value as a corresponding list.
     * Entries can be provided as either a single entry or as an array.
     * Returns null if the field does not exist.
     *
     * @param node  entity node with particular property attribute value
     * @param field field of interest
     * @return List representation
     */
    protected List<String> deserializeValueList(JsonNode node, String field) {
        if (node.has(field)) {
            List<String> values = new ArrayList<>();
            JsonNode valueNode = node.get(field);
            if (valueNode.isArray()) {
                for (JsonNode vn : valueNode) {
                    values.add(vn.asText());
                }
            } else {
                values.add(valueNode.asText());
            }

            // Only an empty array arrives here with nothing collected, so "[]" is reported as
            // null, just like a missing field.
            if (!values.isEmpty()) {
                return values;
            }
        }

        return null;
    }
}
