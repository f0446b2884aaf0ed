/*
 * Base Jackson deserializer that turns a JSON definition tree into a BaseDefinition subtype, which
 * each subclass creates through createDefinition. deserialize reads the label, message code,
 * system flag and endpoint, then builds property blocks: a top-level "properties" array becomes an
 * unnamed block, and each "blocks" entry with its own properties array becomes a named block. Each
 * property is sent to hierarchical, entity, vocabulary or simple parsing according to which fields
 * it has, and gets a dot-separated identifier built from the definition name. Problems are
 * recorded as messages on the definition, and a SerializationError raised during property parsing
 * is rethrown as IOException.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.sysaria.minf.registry.model.definition.AutofillPropertyDefinition;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseDefinitionDeserializer<T  extends BaseDefinition> extends StdDeserializer<T> {
	private static final long		serialVersionUID							= 8050899480597850564L;
	private static final String		PROPERTIES_FIELD							= "properties";
	private static final String		PROPERTY_BLOCKS_FIELD						= "blocks";
	private static final String		FIELD_FIELD									= "field";
	private static final String		VOCABULARY_FIELD		= "vocabulary";
	private static final String		VOCABULARY_ENTITY_FIELD					= "entity";
	private static final String		VOCABULARY_ENTITY_RELATION_VOCABULARY_FIELD	= "relation_vocabulary";
	private static final String		VOCABULARY_ENTITY_RELATION_TYPE_FIELD	= "relation_type";
	private static final String		PROPERTY_MANDATORY_FIELD					= "mandatory";
	private static final String		PROPERTY_IDENTIFIER_FIELD					= "identifier";
	private static final String		PROPERTY_MULTIPLE_FIELD						= "multiple";
	private static final String		PROPERTY_VALID_FIELD						= "valid";
	private static final String		PROPERTY_MULTILANG_FIELD					= "multilang";

	private static final String		PROPERTY_NAME_FIELD							= "name";
	private static final String		PROPERTY_CODE_FIELD							= "code";
	private static final String		SYSTEM_ENTITY_FIELD								= "system";
	private static final String   	PROPERTY_VOCABULARY_STRICT_FIELD			= "strict";
	private static final String   	PROPERTY_VOCABULARY_DEFAULT_FIELD			= "default";
	private static final String   	PROPERTY_VOCABULARY_QUERY_FIELD				= "query";
	private static final String   	PROPERTY_VOCABULARY_AUTOQUERY_FIELD			= "autoquery";
	private static final String		PROPERTY_VOCABULARY_AUTOFILL_FIELD			= "autofill";

	/**
	 * Creates a new instance
	 * 
	 * @param vc
	 *            the handled definition type
	 */
	protected BaseDefinitionDeserializer(Class<?> vc) {
		super(vc);
	}

	@Override
	public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {

		// The whole subtree is read at once, so every later step works on the tree rather than on
		// the stream.
		JsonNode node = p.getCodec().readTree(p);
		// The subclass creates the instance first, so the common fields below are set on whatever
		// concrete type it returns.
		T def = createDefinition(node);
		if (node.has(PROPERTY_NAME_FIELD)) {
			def.setLabel(node.get(PROPERTY_NAME_FIELD).asText());
		}
		if (node.has(PROPERTY_CODE_FIELD)) {
			def.setMessageCode(node.get(PROPERTY_CODE_FIELD).asText());
		}
		if (node.has(SYSTEM_ENTITY_FIELD)) {
			def.setSystem(node.get(SYSTEM_ENTITY_FIELD).asBoolean());
		}
		if (node.has("endpoint")) {
			JsonNode endpointNode = node.get("endpoint");
			if (endpointNode.has("url")) {
				def.setEndpointUrl(endpointNode.get("url").asText());
			}
			if (endpointNode.has("method")) {
				def.setEndpointMethod(endpointNode.get("method").asText());
			}
		}
		
		try {
			// The list is always replaced, so a definition with neither properties nor blocks ends
			// up with an empty list.
			def.setPropertyBlocks(new ArrayList<>());
			if (node.has(PROPERTIES_FIELD) && node.get(PROPERTIES_FIELD).isArray()) {
				def.getPropertyBlocks().add(createPropertyDefinitionBlock(node, def, null));
			}
			if (node.has(PROPERTY_BLOCKS_FIELD) && node.get(PROPERTY_BLOCKS_FIELD).isArray()) {
				for (JsonNode blockNode : node.get(PROPERTY_BLOCKS_FIELD)) {
					// A name is used only when it is textual; a numeric name gives an unnamed
					// block. Entries without a properties array are skipped without a message.
					JsonNode blockLabelNode = blockNode.get(PROPERTY_NAME_FIELD);
					if (blockNode.has(PROPERTIES_FIELD) && blockNode.get(PROPERTIES_FIELD).isArray()) {
						def.getPropertyBlocks().add(
							createPropertyDefinitionBlock(blockNode, def, (blockLabelNode != null && blockLabelNode.isTextual()) ? blockLabelNode.asText() : null)
						);
					}
				}
			}
			return def;
		} catch (SerializationError e) {
			throw new IOException("Failed to deserialize entity definition", e);
		}
	}
	
	/**
	 * For definition "person" and block "contact" the block identifier is "person.contact".
	 * Property paths start from the definition name, so the block name never appears in property
	 * identifiers. Properties that fail to parse come back as null and are dropped.
	 */
	private PropertyDefinitionBlock createPropertyDefinitionBlock(JsonNode node, T def, String blockName) throws SerializationError {
		PropertyDefinitionBlock block = new PropertyDefinitionBlock();
		block.setProperties(new ArrayList<>());
		if (blockName != null) {
			block.setName(blockName);
			block.setIdentifier(def.getName() + "." + blockName);
		}
		for (JsonNode prop : node.get(PROPERTIES_FIELD)) {
			PropertyDefinition propDef = deserializePropertyDefinition(def, prop, def.getName());
			if (propDef != null) {
				block.getProperties().add(propDef);
			}
		}
		return block;
	}
	
	/**
	 * Creates the correct form of a base definition
	 * 
	 * @param node
	 *            the node to parse
	 */
	protected abstract T createDefinition(JsonNode node);

	/**
	 * Builds the identifier by appending the "field" value: "person" plus "address" gives
	 * "person.address", and a nested "street" gives "person.address.street". A missing "field"
	 * records an error message and returns null. Dispatch order matters: "properties" wins over
	 * "entity", which wins over "vocabulary".
	 */
	private PropertyDefinition deserializePropertyDefinition(T def, JsonNode node, String path) throws SerializationError {
		if (!checkHasField(def, node, FIELD_FIELD, false, SerializationMessage.MESSAGE_TYPES.ERROR)) {
			return null;
		}
		String label = node.get(FIELD_FIELD).textValue();
		path = path + "." + label;
		PropertyDefinition propDef = null;
		if (node.has(PROPERTIES_FIELD)) {
			propDef = deserializeHierarchicalPropertyDefinition(def, node, path);
		} else if (node.has(VOCABULARY_ENTITY_FIELD)) {
			// The entity name is stored as the vocabulary, and true marks the definition as an
			// entity reference.
			propDef = deserializeVocabularyPropertyDefinition(def, node, VOCABULARY_ENTITY_FIELD, true);
		} else if (node.has(VOCABULARY_FIELD)) {
			propDef = deserializeVocabularyPropertyDefinition(def, node, VOCABULARY_FIELD, false);
		} else {
			propDef = deserializeSimplePropertyDefinition(def, node);
		}
		if (propDef != null) {
			propDef.setName(label);
			if (node.has(PROPERTY_CODE_FIELD)) {
				propDef.setMessageCode(node.get(PROPERTY_CODE_FIELD).asText());
			}
			propDef.setIdentifier(path);

			// These attributes are applied after the type-specific parsing, so they hold for every
			// kind of property.
			setMandatory(node, propDef);

			setExternalIdentifier(node, propDef);

			// Each accepts a comma-separated string or an array; an absent field gives an empty
			// list.
			propDef.setValid(getStringArgs(node, PROPERTY_VALID_FIELD));
			propDef.setMultilang(getStringArgs(node, PROPERTY_MULTILANG_FIELD));
			propDef.setMultiplicity(getStringArgs(node, PROPERTY_MULTIPLE_FIELD));
		}
		return propDef;
	}

	/**
	 * A boolean sets the flag and clears the group. Any other value is taken as a group name:
	 * "contact" makes the property mandatory in group "contact", 1 gives group "1", and a blank
	 * string leaves it optional with no group. Without the field, nothing is changed.
	 */
	private void setMandatory(JsonNode node, PropertyDefinition propDef) {
		if (node.has(PROPERTY_MANDATORY_FIELD)) {
			if (node.get(PROPERTY_MANDATORY_FIELD).isBoolean()) {
				propDef.setMandatory(node.get(PROPERTY_MANDATORY_FIELD).booleanValue());
				propDef.setMandatoryGroup(null);
			} else {
				propDef.setMandatoryGroup(node.get(PROPERTY_MANDATORY_FIELD).asText());
				if (propDef.getMandatoryGroup().isBlank()) {
					propDef.setMandatory(false);
					propDef.setMandatoryGroup(null);
				} else {
					propDef.setMandatory(true);
				}
			}
		}
	}

	/**
	 * "a, b" gives ["a", "b"]. An empty string gives one empty entry, since splitting "" yields
	 * [""]. Object values are ignored.
	 */
	private List<String> getStringArgs(JsonNode node, String field) {
		List<String> args = new ArrayList<>();

		if (node.has(field)) {
			if (node.get(field).isValueNode()) {
				for (String v : node.get(field).asText().split(",")) {
					args.add(v.trim());
				}
			} else if (node.get(field).isArray()) {
				for (JsonNode v : node.get(field)) {
					args.add(v.asText().trim());
				}
			}
		}
		return args;
	}

	/**
	 * Returns a scalar's text or the first array element's text; an empty array, an object or a
	 * missing field gives null.
	 */
	private String getStringArg(JsonNode node, String field) {
		if (node.has(field)) {
			if (node.get(field).isValueNode()) {
				return node.get(field).asText();
			} else if (node.get(field).isArray() && !node.get(field).isEmpty()) {
				return node.get(field).iterator().next().asText();
			}
		}

		return null;
	}

	private HierarchicalPropertyDefinition deserializeHierarchicalPropertyDefinition(T def, JsonNode node, String path)
		throws SerializationError {
		if (!checkHasField(def, node, PROPERTIES_FIELD, false, SerializationMessage.MESSAGE_TYPES.ERROR)) {
			return null;
		}
		HierarchicalPropertyDefinition propDef = new HierarchicalPropertyDefinition();
		propDef.setProperties(new ArrayList<>());
		for (JsonNode prop : node.get(PROPERTIES_FIELD)) {
			// Children get the parent's path, so their identifiers nest below it.
			var childPropDef = deserializePropertyDefinition(def, prop, path);
			if (childPropDef != null) {
				propDef.getProperties().add(childPropDef);
			}
		}
		return propDef;
	}

	private VocabularyPropertyDefinition deserializeVocabularyPropertyDefinition(T def, JsonNode node, String field, boolean entity)
			throws SerializationError {

		if (!checkHasField(def, node, field, false, SerializationMessage.MESSAGE_TYPES.ERROR)) {
			return null;
		}
		
		VocabularyPropertyDefinition propDef = new VocabularyPropertyDefinition();
		// textValue gives null when the field is not a string.
		propDef.setVocabulary(node.get(field).textValue());

		setStrictVocabulary(node, propDef);

		// Entity references always query; their relation type and vocabulary take a single value,
		// and for an array only its first element is used.
		if (entity) {
			propDef.setQuery(true);
			propDef.setEntityRelationType(getStringArg(node, VOCABULARY_ENTITY_RELATION_TYPE_FIELD));
			propDef.setEntityRelationVocabulary(getStringArg(node, VOCABULARY_ENTITY_RELATION_VOCABULARY_FIELD));
		} else {
			setQueryVocabulary(node, propDef);
		}

		setAutoqueryVocabulary(node, propDef);
		setDefaultEntry(node, propDef);

		// Autofill arguments are either "property" or "property=target"
		List<String> autofillArgs = getStringArgs(node, PROPERTY_VOCABULARY_AUTOFILL_FIELD);
		if (!autofillArgs.isEmpty()) {
			List<AutofillPropertyDefinition> autofillProperties = new ArrayList<>();
			for (String arg : autofillArgs) {
				if (arg.contains("=")) {
					autofillProperties.add(new AutofillPropertyDefinition(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)));
				} else {
					autofillProperties.add(new AutofillPropertyDefinition(arg, null));
				}
			}
			// The list is set only when there are arguments, so without them whatever the
			// definition already holds stays in place.
			propDef.setAutofillProperties(autofillProperties);
		}


		propDef.setEntity(entity);
		return propDef;
	}

	/**
	 * A boolean sets strict; the string "radio" turns on both strict and radio; any other value is
	 * ignored.
	 */
	private void setStrictVocabulary(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has(PROPERTY_VOCABULARY_STRICT_FIELD)) {
			if (node.get(PROPERTY_VOCABULARY_STRICT_FIELD).isBoolean()) {
				propDef.setStrict(node.get(PROPERTY_VOCABULARY_STRICT_FIELD).asBoolean());
			} else if ("radio".equals(node.get(PROPERTY_VOCABULARY_STRICT_FIELD).textValue())) {
				propDef.setStrict(true);
				propDef.setRadio(true);
			}
		}
	}

	private void setQueryVocabulary(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has(PROPERTY_VOCABULARY_QUERY_FIELD)) {
			// Jackson's asBoolean treats the string "true" and nonzero numbers as true.
			propDef.setQuery(node.get(PROPERTY_VOCABULARY_QUERY_FIELD).asBoolean());
		}
	}

	private void setAutoqueryVocabulary(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has(PROPERTY_VOCABULARY_AUTOQUERY_FIELD)) {
			propDef.setAutoQuery(node.get(PROPERTY_VOCABULARY_AUTOQUERY_FIELD).asBoolean());
		}
	}
	
	private void setExternalIdentifier(JsonNode node, PropertyDefinition propDef) {
		if (node.has(PROPERTY_IDENTIFIER_FIELD)) {
			propDef.setExternalIdentifier(node.get(PROPERTY_IDENTIFIER_FIELD).asBoolean());
		}
	}
	
	private void setDefaultEntry(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has(PROPERTY_VOCABULARY_DEFAULT_FIELD)) {
			propDef.setDefaultEntry(node.get(PROPERTY_VOCABULARY_DEFAULT_FIELD).asText());
			// A blank default counts as no default.
			if (propDef.getDefaultEntry().isBlank()) {
				propDef.setDefaultEntry(null);
			}
		}
	}

	private SimplePropertyDefinition deserializeSimplePropertyDefinition(T def, JsonNode node) throws SerializationError {
		var propDef = new SimplePropertyDefinition();
		SimplePropertyDefinition.SIMPLE_TYPES type = null;
		if (node.has("type") && node.get("type").isValueNode()) {
			try {
				// Names are matched by upper-casing, so "int" selects INT; a value that matches no
				// constant leaves type null.
				type = SimplePropertyDefinition.SIMPLE_TYPES.valueOf(node.get("type").asText().toUpperCase());
			} catch (IllegalArgumentException e) {
				// unknown type, falls back to TEXT below
			}
		}
		if (type == null) {
			// The "field" value is present here, because deserializePropertyDefinition has already
			// checked for it.
			def.addMessage(
				SerializationMessage.handleMessage(SerializationMessage.MESSAGE_TYPES.NOTICE, "Type on field %s unknown or missing, assuming TEXT", node.get(FIELD_FIELD).textValue())
			);
			type = SimplePropertyDefinition.SIMPLE_TYPES.TEXT;
		}
		propDef.setType(type);
		return propDef;
	}

	/**
	 * With failOnHasField false the field is required, with true it is forbidden; a violation
	 * records a message of the given type and returns false. For example, a required "field" that
	 * is missing produces "Missing field: field".
	 */
	private boolean checkHasField(T def, JsonNode node, String name, boolean failOnHasField, SerializationMessage.MESSAGE_TYPES messageType)
			throws SerializationError {
		if (node.has(name) == failOnHasField) {
			String message =			String.format("%s: %s", failOnHasField ? "Has invalid field" : "Missing field", name);
			def.addMessage(SerializationMessage.handleMessage(messageType, message));
			return false;
		}
		return true;
	}
}
