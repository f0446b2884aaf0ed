package de.sysaria.minf.registry.model.serialization;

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
 * Base deserializer for {@link PropertyList} objects described by a {@link BaseDefinition}
 */
public abstract class BasePropertyListDeserializer<T extends PropertyList, U extends BaseDefinition>
		extends StdDeserializer<T> {

	private static final long serialVersionUID = -6318915380659257038L;

	private static final String DIRECT_FIELD_PREFIX = "_";

	public BasePropertyListDeserializer(Class<?> c) {
		super(c);
	}

	@Override
	public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
		// The whole tree is read at once so that createObject and finalizeObject can look at
		// top-level fields as well as the property conversion.
		JsonNode node = p.getCodec().readTree(p);

		T obj = createObject(node);

		// Called after createObject because subclasses look the definition up by the name
		// createObject took from the node. A null definition means every field is converted
		// untyped.
		U def = getDefinition(obj);
		obj.setProperties(new ArrayList<>());

		try {
			obj.setProperties(deserializePropertyObject(
					// top level data node
					node,
					// top level definition list
					def == null ? new ArrayList<>() : def.getAllProperties(),
					// top level definition sections
					def == null ? null : def.getPropertyBlocks()
					).getProperties());
			// Runs only after the properties are set, so subclasses can read converted properties
			// here.
			finalizeObject(obj, node);
		} catch (SerializationError e) {
			// Wrapped because deserialize may only throw IOException.
			throw new IOException("Failed to deserialize obj", e);
		}

		return obj;
	}

	protected abstract U getDefinition(T obj);

	protected abstract T createObject(JsonNode node);

	protected void finalizeObject(T obj, JsonNode node) {
	}

	/**
	 * Deserialize given node using the given definition
	 * 
	 * @param field
	 * @param node
	 * @param def
	 * @throws SerializationError
	 */
	private Property deserializeProperty(String field, JsonNode node, PropertyDefinition def)
			throws SerializationError {
		// Only hierarchical definitions supply sub-definitions. Otherwise nested fields are
		// converted without a definition.
		List<PropertyDefinition> subDefs = def != null
				&& HierarchicalPropertyDefinition.class.isAssignableFrom(def.getClass())
						? HierarchicalPropertyDefinition.class.cast(def).getProperties()
						: new ArrayList<PropertyDefinition>(0);

		Property prop = new PropertyImpl();
		String lang = null;
		String fieldName;
		// A key such as "title#eng" gives label "title" and language "eng". The split is at the
		// first '#', so any later '#' stays in the language.
		if (field.contains("#")) {
			fieldName = field.substring(0, field.indexOf("#"));
			lang = field.substring(field.indexOf("#") + 1);
		} else {
			fieldName = field;
		}
		// An array may yield both a value list and an object list, since each keeps only its own
		// element kind. Empty arrays and empty objects fall through to the null return, and the
		// caller drops them.
		if (node.isArray() && !node.isEmpty()) {
			prop.setValue(getValueList(node, def, lang));
			prop.setProperties(getPropertyObjectList(node, subDefs));
		} else if (node.isValueNode()) {
			prop.setValue(getValue(node, def, lang));
		} else if (node.isObject() && !node.isEmpty()) {
			prop.setProperties(new ArrayList<>());
			prop.getProperties().add(deserializePropertyObject(node, subDefs, null));
		} else {
			return null;
		}
		prop.setLabel(fieldName);
		return prop;
	}

	/**
	 * Convert the object nodes of a JSON array to a list of {@link PropertyList}
	 * 
	 * @param array
	 * @param defs
	 * @return
	 * @throws SerializationError
	 */
	private List<PropertyList> getPropertyObjectList(JsonNode array, List<PropertyDefinition> defs)
			throws SerializationError {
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
	 * Convert JSON to {@link PropertyList}
	 * 
	 * @param node
	 * @param defs
	 * @param blocks
	 * @return
	 * @throws SerializationError
	 */
	private PropertyList deserializePropertyObject(JsonNode node, List<PropertyDefinition> defs,
			List<PropertyDefinitionBlock> blocks) throws SerializationError {
		PropertyList properties = new PropertyList();
		Iterator<Map.Entry<String, JsonNode>> fieldIterator = node.fields();
		while (fieldIterator.hasNext()) {
			Map.Entry<String, JsonNode> fieldEntry = fieldIterator.next();
			// Keys starting with "_" are read by subclasses in createObject and never become
			// properties.
			if (fieldEntry.getKey().startsWith(DIRECT_FIELD_PREFIX)) {
				// skip direct fields
				continue;
			}

			// get definition
			Optional<PropertyDefinition> def = defs.stream().filter(d -> d.getName().equals(fieldEntry.getKey()))
					.findFirst();
			// Blocks are passed only at top level; nested calls pass null. A property definition
			// with the same name as a block wins over the block.
			if (def.isEmpty() && blocks != null) {
				// try to find declared in some block
				Optional<PropertyDefinitionBlock> bl = blocks.stream()
						.filter(b -> b.getName() != null && b.getName().equals(fieldEntry.getKey())).findFirst();
				if (bl.isPresent()) {
					// A block value that is not an object has no fields and contributes nothing.
					PropertyList pl = deserializePropertyObject(fieldEntry.getValue(), bl.get().getProperties(), null);
					if (!pl.getProperties().isEmpty()) {
						properties.addAll(pl.getProperties());
					}
					// block properties are added directly, not as another property
					continue;
				}
			}
			// else deserialize and add
			Property property = deserializeProperty(fieldEntry.getKey(), fieldEntry.getValue(), def.orElse(null));
			if (property != null) {
				properties.add(property);
			}
		}
		return properties;
	}

	/**
	 * Convert JSON value node to {@link PropertyValue}
	 * 
	 * @param node
	 * @param def
	 * @param lang
	 * @return
	 */
	private PropertyValue getValue(JsonNode node, PropertyDefinition def, String lang) {
		if (def == null) {
			// The order matters. Floating-point numbers become doubles, integers within int range
			// become integers, and anything else, including larger integers and numeric strings,
			// becomes text.
			if (node.isDouble()) {
				return new DoublePropertyValue(node.asDouble(), lang);
			} else if (node.isBoolean()) {
				return new BooleanPropertyValue(node.asBoolean(), lang);
			} else if (node.canConvertToInt()) {
				return new IntegerPropertyValue(node.asInt(), lang);
			} else {
				// text of the form "xxx#value" carries a three-letter language prefix
				if (node.asText().length() > 5 && node.asText().charAt(3) == '#') {
					return new TextPropertyValue(node.asText().substring(4), node.asText().substring(0, 3));
				} else {
					return new TextPropertyValue(node.asText());
				}
			}
		} else {
			return PropertyDefinitionHelper.transformJsonTree(def, node, lang);
		}
	}

	/**
	 * Convert the value nodes of a JSON array to a {@link PropertyValueList}
	 * 
	 * @param array
	 * @param def
	 * @param lang
	 * @return
	 */
	private PropertyValueList getValueList(JsonNode array, PropertyDefinition def, String lang) {
		PropertyValueList list = new PropertyValueList();
		for (JsonNode node : array) {
			if (node.isValueNode()) {
				list.add(getValue(node, def, lang));
			}
		}
		// Null rather than an empty list when the array holds no value nodes.
		return list.isEmpty() ? null : list;
	}
}
