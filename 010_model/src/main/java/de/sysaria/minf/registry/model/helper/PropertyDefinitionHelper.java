/*
 * Turns JSON nodes or existing property values into typed property values, driven by a property
 * definition. transformJsonTree reads a Jackson node, takes a language from a three-letter prefix,
 * recurses over arrays into a PropertyValueList and picks a boolean, double, integer or text value
 * by the simple definition's type. transformIfRequiredAndPossible converts values that are already
 * built in the same way, leaving them unchanged when they already have the right class or do not
 * parse.
 */
package de.sysaria.minf.registry.model.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.sysaria.minf.registry.model.BooleanPropertyValue;
import de.sysaria.minf.registry.model.DoublePropertyValue;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;

public class PropertyDefinitionHelper {

	private PropertyDefinitionHelper() {

	}

	public static PropertyValue transformJsonTree(PropertyDefinition definition, JsonNode node, String lang) {

		if (definition != null && definition.isSimple()) {
			String nodeAsText = node.asText();
			// Values of the form "xxx#text" carry a three-letter language prefix
			if (nodeAsText.length() > 4 && nodeAsText.charAt(3) == '#') {
				// A prefix overrides the lang argument: "deu#Hallo" yields lang "deu" and a text
				// node "Hallo". Array nodes have an empty asText, so they never match here.
				lang = nodeAsText.substring(0, 3);
				node = TextNode.valueOf(nodeAsText.substring(4));
			}

			SimplePropertyDefinition spd = SimplePropertyDefinition.class.cast(definition);
			if (node.isArray()) {
				PropertyValueList result = new PropertyValueList();
				for (JsonNode n : node) {
					// Each element is converted on its own, so a prefix on one element sets the
					// language only for that element's value.
					result.add(transformJsonTree(definition, n, lang));
				}
				return result;
			} else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN)) {
				// Only "true" in any letter case or "1" give true; anything else, such as "yes",
				// gives false.
				return new BooleanPropertyValue(nodeAsText.equalsIgnoreCase(Boolean.TRUE.toString()) || nodeAsText.equalsIgnoreCase("1"), lang);
			} else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.FLOAT)) {
				try {
					return new DoublePropertyValue(Double.parseDouble(nodeAsText), lang);
				} catch (NumberFormatException nfe) {
					// For text that does not parse, Jackson's asDouble yields 0.0.
					return new DoublePropertyValue(node.asDouble(), lang);
				}
			} else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.INT) && !node.isLong()) {
				try {
					return new IntegerPropertyValue(Integer.parseInt(nodeAsText), lang);
				} catch (NumberFormatException nfe) {
					// A double node 2.7 fails parseInt on "2.7", so asInt truncates it to 2;
					// non-numeric text gives 0.
					return new IntegerPropertyValue(node.asInt(), lang);
				}
			} else {
				return new TextPropertyValue(nodeAsText, lang);
			}
		} else {
			// Without a simple definition, no language is attached.
			return new TextPropertyValue(node.asText());
		}
	}

	public static PropertyValue transformIfRequiredAndPossible(PropertyDefinition definition, PropertyValue value) {
		if (value == null || definition == null || !definition.isSimple()) {
			return value;
		} else {
			SimplePropertyDefinition spd = SimplePropertyDefinition.class.cast(definition);
			// Lists are rebuilt element by element, so each entry is converted on its own.
			if (PropertyValueList.class.isAssignableFrom(value.getClass())) {
				PropertyValueList result = new PropertyValueList();
				for (PropertyValue v : PropertyValueList.class.cast(value).getValues()) {
					result.add(transformIfRequiredAndPossible(definition, v));
				}
				return result;
			} else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN) && !BooleanPropertyValue.class.isAssignableFrom(value.getClass())) {
				return new BooleanPropertyValue(
					value.asText().equalsIgnoreCase(Boolean.TRUE.toString()) || value.asText().equalsIgnoreCase("1"), value.getLang()
				);
			} else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.FLOAT) && !DoublePropertyValue.class.isAssignableFrom(value.getClass())) {
				try {
					return new DoublePropertyValue(Double.parseDouble(value.asText()), value.getLang());
				} catch (NumberFormatException nfe) {
					// Unlike transformJsonTree, a value that does not parse is returned unchanged
					// instead of falling back to zero.
					return value;
				}
			} else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.INT) && !IntegerPropertyValue.class.isAssignableFrom(value.getClass())) {
				try {
					return new IntegerPropertyValue(Integer.parseInt(value.asText()), value.getLang());
				} catch (NumberFormatException nfe) {
					return value;
				}
			} else {
				return value;
			}
		}
	}
}
