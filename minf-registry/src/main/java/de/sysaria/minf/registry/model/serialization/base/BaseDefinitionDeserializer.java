/*
 * Turns a JSON definition document into a BaseDefinition subtype. The subclass creates the
 * instance through createDefinition, and the header fields, endpoint settings, property blocks and
 * preview identifiers are then filled in. Properties come from a top-level "properties" array,
 * read as an unnamed block, and from each entry of "blocks". Each property node is sent by the key
 * it carries to a hierarchical, entity/vocabulary, relation or simple definition, after which the
 * shared attributes are applied. Identifiers are dotted paths that start with def.getName(). Every
 * created property definition goes into one map, and the preview list is later checked against
 * that map. Input problems become messages on the definition, and SerializationError is rethrown
 * as IOException.
 */
package de.sysaria.minf.registry.model.serialization.base;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import de.sysaria.minf.registry.RegistryConstants;
import de.sysaria.minf.registry.model.definition.AutofillPropertyDefinition;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock;
import de.sysaria.minf.registry.model.definition.RelationPropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base deserializer to generate common objects.
 *
 * @param <T> specialized definition subtype
 */
public abstract class BaseDefinitionDeserializer<T extends BaseDefinition> extends StdDeserializer<T> {

	private static final Logger log = LoggerFactory.getLogger(BaseDefinitionDeserializer.class);

	private static final long serialVersionUID = 8050899480597850564L;

	
	protected BaseDefinitionDeserializer(Class<?> vc) {
		super(vc);
	}
	
	@Override
	public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JacksonException {
		// The whole input is read into a tree so that keys can be looked up in any order and
		// looked up more than once.
		JsonNode node = p.getCodec().readTree(p);
		T def = createDefinition(node);

		// Each header key is optional; a missing key leaves whatever createDefinition set.
		if (node.has("name")) {
			def.setLabel(node.get("name").asText());
		}

		if (node.has("code")) {
			def.setMessageCode(node.get("code").asText());
		}

		if (node.has("system")) {
			def.setSystem(node.get("system").asBoolean());
		}

		// The endpoint settings are read only from a nested "endpoint" object, and each of its
		// four keys is optional.
		if (node.has("endpoint")) {
			JsonNode endpointNode = node.get("endpoint");
			if (endpointNode.has("url")) {
				def.setEndpointUrl(endpointNode.get("url").asText());
			}
			if (endpointNode.has("searchUrl")) {
				def.setEndpointSearchUrl(endpointNode.get("searchUrl").asText());
			}
			if (endpointNode.has("getUrl")) {
				def.setEndpointGetUrl(endpointNode.get("getUrl").asText());
			}
			if (endpointNode.has("method")) {
				def.setEndpointMethod(endpointNode.get("method").asText());
			}
		}

		// Go through all possible properties definitions
		try {
			// Blocks are rebuilt from scratch, and the identifier map is local to this call, so
			// identifiers from other documents never mix in.
			def.setPropertyBlocks(new ArrayList<>());

			// Keep track of properties added for preview in a map to quickly check
			// identifiers for <typeName>.<propertyLabel>
			Map<String, PropertyDefinition> propertyIdentifierDefinitionsMap = new HashMap<>();

			// The top-level properties form a block with no name and no identifier, and it always
			// comes before the named blocks.
			if (node.has("properties") && node.get("properties").isArray()) {
				def.getPropertyBlocks().add(createPropertyDefinitionBlock(node, def, null,
						propertyIdentifierDefinitionsMap));
			}

			// Block entries without a "properties" array are skipped. A "name" that is not text
			// produces an unnamed block.
			if (node.has("blocks") && node.get("blocks").isArray()) {
				for (JsonNode blockNode : node.get("blocks")) {
					JsonNode blockLabelNode = blockNode.get("name");
					if (blockNode.has("properties") && blockNode.get("properties").isArray()) {
						def.getPropertyBlocks().add(createPropertyDefinitionBlock(blockNode, def,
								blockLabelNode != null && blockLabelNode.isTextual() ? blockLabelNode.asText() : null,
								propertyIdentifierDefinitionsMap));
					}
				}
			}

			// Collect preview properties
			if (node.has("preview_properties")) {
				// This must run after every block is built so the map is complete. An entry is
				// accepted if it is already a full identifier; otherwise it is retried with the
				// definition name in front. With name "Person", "address.city" resolves to
				// "Person.address.city" if that nested property was registered.
				def.setPreviewPropertyIdentifiers(new ArrayList<>());
				for (JsonNode previewNode : node.get("preview_properties")) {
					if (propertyIdentifierDefinitionsMap.containsKey(previewNode.asText())) {
						def.getPreviewPropertyIdentifiers().add(previewNode.asText());
					} else if (propertyIdentifierDefinitionsMap.containsKey(def.getName() + "." + previewNode.asText())) {
						def.getPreviewPropertyIdentifiers().add(def.getName() + "." + previewNode.asText());
					} else {
						log.warn("Unknown preview property found and skipped: {}", previewNode.asText());
					}
				}
			}
		} catch (SerializationError e) {
			// Only SerializationError is wrapped. Other runtime exceptions, such as an unknown
			// composition name, pass through unchanged.
			throw new IOException("Failed to deserialize entity definition", e);
		}

		return def;
	}
	
	/**
	 * A named block gets the identifier "<defName>.<blockName>". Its properties start their paths
	 * at def.getName() alone, so the block name is not part of property identifiers. A repeated
	 * identifier replaces the earlier map entry, but both definitions stay in their blocks.
	 */
	protected PropertyDefinitionBlock createPropertyDefinitionBlock(JsonNode node, T def, String blockName,
			Map<String, PropertyDefinition> propertyIdentifierDefinitionsMap) throws SerializationError {
		PropertyDefinitionBlock block = new PropertyDefinitionBlock();
		block.setProperties(new ArrayList<>());
		if (blockName != null) {
			block.setName(blockName);
			block.setIdentifier(def.getName() + "." + blockName);
		}

		if (node.has("properties") && node.get("properties").isArray()) {
			for (JsonNode prop : node.get("properties")) {
				PropertyDefinition propDef = deserializePropertyDefinition(def, prop, def.getName(),
						propertyIdentifierDefinitionsMap);
				if (propDef != null) {
					block.getProperties().add(propDef);
					propertyIdentifierDefinitionsMap.put(propDef.getIdentifier(), propDef);
				}
			}
		}

		return block;
	}
	
	/**
	 * This is called before any other field is read, and must return a new, writable instance of
	 * the subtype.
	 */
	protected abstract T createDefinition(JsonNode node);

	/**
	 * Identify deserializer to be used for the respective property definition
	 * definition.
	 * 
	 * @param def Definition of relevance for messages
	 * @param node JSON serialization node for child
	 * @param path current nested property identifier prefix
	 * @param propertyIdentifierDefinitionsMap identifier -&gt; property definition mapping
	 * @return property definition generated from respective entry
	 * @throws SerializationError if parsing errors occur 
	 */
	private PropertyDefinition deserializePropertyDefinition(T def, JsonNode node, String path,
			Map<String, PropertyDefinition> propertyIdentifierDefinitionsMap) throws SerializationError {
		// A node without "field" is reported as an error message and skipped; the caller then
		// ignores the null result.
		if (!checkHasField(def, node, "field", false, SerializationMessage.MESSAGE_TYPES.ERROR)) {
			return null;
		}
		
		String label = node.get("field").textValue();
		// The path is extended before dispatch, so "Person" plus "address" becomes
		// "Person.address" and children build on that.
		path += "." + label;
		PropertyDefinition propDef;
		// The first matching key wins, in the order properties, entity, vocabulary, relation. A
		// node that carries both "entity" and "vocabulary" is therefore treated as an entity.
		if (node.has("properties")) {
			propDef = deserializeHierarchicalPropertyDefinition(def, node, path, label, propertyIdentifierDefinitionsMap);
		} else if (node.has("entity")) {
			propDef = deserializeVocabularyPropertyDefinition(def, node, "entity", true);
		} else if (node.has("vocabulary")) {
			propDef = deserializeVocabularyPropertyDefinition(def, node, "vocabulary", false);
		} else if (node.has("relation")) {
			propDef = deserializeRelationPropertyDefinition(def, node, "relation");
		} else {
			propDef = deserializeSimplePropertyDefinition(def, node);
		}

		// Shared attributes are applied after the type-specific part; a null definition is ignored
		// inside.
		deserializePropertyAttributes(propDef, node, path, label);
		return propDef;
	}

	/**
	 * Read definition attributes from given JSON node and write to respective
	 * definition object.
	 * @param propDef definition object to be modified
	 * @param node JSON node
	 * @param path modified path to property
	 * @param label name of property in this context
	 */
	private void deserializePropertyAttributes(PropertyDefinition propDef, JsonNode node, String path, String label) {
		if (propDef != null) {
			propDef.setName(label);
			if (node.has("code")) {
				propDef.setMessageCode(node.get("code").asText());
			}
			// The full dotted path is both the identifier and the key under which callers register
			// this definition.
			propDef.setIdentifier(path);
			setMandatory(node, propDef);
			setExternalIdentifier(node, propDef);

			// Each list is empty, never null, when its key is absent.
			propDef.setValid(getStringArgs(node, "valid"));
			propDef.setMultilang(getStringArgs(node, "multilang"));
			propDef.setMultiplicity(getStringArgs(node, "multiple"));

			if (node.has("presentation")) {
				propDef.setPresentationProperty(node.get("presentation").asText());
			}

			if (node.has("image")) {
				propDef.setImageProcessing(node.get("image").asText());
			}

			if (node.has("compositionMethod")) {
				// The name is upper-cased and looked up with valueOf, so "append" matches APPEND
				// if that constant exists. An unknown name throws IllegalArgumentException, which
				// is not caught in this class.
				propDef.setCompositionMethod(RegistryConstants.PropertyCompositionMethods
						.valueOf(node.get("compositionMethod").asText().toUpperCase()));
			}

			if (node.has("compositionFlag")) {
				propDef.setCompositionFlag(RegistryConstants.PropertyCompositionFlags
						.valueOf(node.get("compositionFlag").asText().toUpperCase()));
			}
		}
	}

	/**
	 * Retrieve boolean value or name of mandatory group from JSON field and write
	 * it to given {@code propDef} PropertyDefinition object.
	 * @param node JSON node
	 * @param propDef recipient of mandatory status
	 */
	private void setMandatory(JsonNode node, PropertyDefinition propDef) {
		// A boolean sets the flag and clears any group. Any other value is taken as text, so
		// "mandatory": "contact" gives mandatory true with group "contact", and a blank string
		// gives false with no group. An absent key leaves both fields untouched.
		if (node.has("mandatory")) {
			if (node.get("mandatory").isBoolean()) {
				propDef.setMandatory(node.get("mandatory").booleanValue());
				propDef.setMandatoryGroup(null);
			} else {
				propDef.setMandatoryGroup(node.get("mandatory").asText());
				if (propDef.getMandatoryGroup().isBlank()) {
					propDef.setMandatory(false);
					propDef.setMandatoryGroup(null);
				} else {
					// A non-blank mandatory group also marks the property as mandatory
					propDef.setMandatory(true);
				}
			}
		}
	}
	
	/**
	 * Convert common arguments to list.
	 * Argument can be a single entry, a comma separated list or an array of
	 * individual entries
	 */
	private List<String> getStringArgs(JsonNode node, String field) {
		// A scalar is split at commas and array entries are only trimmed. "a, b" and ["a ", " b"]
		// both give ["a", "b"], while an object gives an empty list.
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
	 * Unlike getStringArgs, this does no comma splitting; for an array it returns only the first
	 * element's text, and otherwise it returns null.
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

	/**
	 * Children get paths prefixed with this property's path. They are both stored in this
	 * definition and registered in the shared map, so nested properties can be previewed by their
	 * full path. The recursion goes through deserializePropertyDefinition, so children may
	 * themselves be hierarchical.
	 */
	private HierarchicalPropertyDefinition deserializeHierarchicalPropertyDefinition(T def,JsonNode node, String path, String label, Map<String, PropertyDefinition> propertyIdentifierDefinitionsMap) throws SerializationError {
		if (!checkHasField(def, node, "properties", false, SerializationMessage.MESSAGE_TYPES.ERROR)) {
			return null;
		}

		HierarchicalPropertyDefinition propDef = new HierarchicalPropertyDefinition();
		propDef.setProperties(new ArrayList<>());

		for (JsonNode prop : node.get("properties")) {
			PropertyDefinition childPropDef = deserializePropertyDefinition(def, prop, path,
					propertyIdentifierDefinitionsMap);
			if (childPropDef != null) {
				propDef.getProperties().add(childPropDef);
				propertyIdentifierDefinitionsMap.put(childPropDef.getIdentifier(), childPropDef);
			}
		}

		return propDef;
	}

	private PropertyDefinition deserializeRelationPropertyDefinition(T def,JsonNode node, String field) throws SerializationError {
		if (!checkHasField(def, node, field, false, SerializationMessage.MESSAGE_TYPES.ERROR)) {
			return null;
		}

		RelationPropertyDefinition propDef = new RelationPropertyDefinition();
		// textValue returns null when the value is not a JSON string.
		propDef.setRelation(node.get(field).textValue());

		return propDef;
	}

	/**
	 * Entity properties are always queryable and read an optional relation type and relation
	 * vocabulary, taking the first entry if either is an array. Plain vocabularies instead read an
	 * optional "query". For autofill, each entry is split at its first '=', so "title=name, year"
	 * gives the pairs ("title", "name") and ("year", null).
	 */
	private VocabularyPropertyDefinition deserializeVocabularyPropertyDefinition(T def,JsonNode node, String field, boolean entity) throws SerializationError {
		if (!checkHasField(def, node, field, false, SerializationMessage.MESSAGE_TYPES.ERROR)) {
			return null;
		}

		VocabularyPropertyDefinition propDef = new VocabularyPropertyDefinition();
		propDef.setVocabulary(node.get(field).textValue());

		setStrictVocabulary(node, propDef);
		if (entity) {
			propDef.setQuery(true);
			propDef.setEntityRelationType(getStringArg(node, "relation_type"));
			propDef.setEntityRelationVocabulary(getStringArg(node, "relation_vocabulary"));
		} else {
			setQueryVocabulary(node, propDef);
		}
		setInvertibleVocabulary(node, propDef);
		setAutoqueryVocabulary(node, propDef);
		setDefaultEntry(node, propDef);

		List<String> autofillArgs = getStringArgs(node, "autofill");
		if (!autofillArgs.isEmpty()) {
			List<AutofillPropertyDefinition> autofillProperties = new ArrayList<>();
			for (String arg : autofillArgs) {
				if (arg.contains("=")) {
					autofillProperties.add(new AutofillPropertyDefinition(arg.substring(0, arg.indexOf('=')),
							arg.substring(arg.indexOf('=') + 1)));
				} else {
					autofillProperties.add(new AutofillPropertyDefinition(arg, null));
				}
			}
			propDef.setAutofillProperties(autofillProperties);
		}

		propDef.setEntity(entity);

		return propDef;
	}


	/**
	 * "strict" may be a boolean, or the text "radio", which turns on both strict and radio. Any
	 * other value leaves both settings unchanged.
	 */
	protected void setStrictVocabulary(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has("strict")) {
			if (node.get("strict").isBoolean()) {
				propDef.setStrict(node.get("strict").asBoolean());
			} else if ("radio".equals(node.get("strict").textValue())) {
				propDef.setStrict(true);
				propDef.setRadio(true);
			}
		}
	}

	private void setQueryVocabulary(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has("query")) {
			propDef.setQuery(node.get("query").asBoolean());
		}
	}
	
	private void setInvertibleVocabulary(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has("invertible")) {
			propDef.setInvertible(node.get("invertible").asBoolean());
		}
	}

	private void setAutoqueryVocabulary(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has("autoquery")) {
			propDef.setAutoQuery(node.get("autoquery").asBoolean());
		}
	}

	private void setExternalIdentifier(JsonNode node, PropertyDefinition propDef) {
		if (node.has("identifier")) {
			propDef.setExternalIdentifier(node.get("identifier").asBoolean());
		}
	}

	private void setDefaultEntry(JsonNode node, VocabularyPropertyDefinition propDef) {
		if (node.has("default")) {
			propDef.setDefaultEntry(node.get("default").asText());
			// Avoid empty entries
			if (propDef.getDefaultEntry().isBlank()) {
				propDef.setDefaultEntry(null);
			}
		}
	}

	/**
	 * The type name is upper-cased before the enum lookup, so "text" matches TEXT. A missing,
	 * non-scalar or unknown type adds a NOTICE and falls back to TEXT. Reading "field" for the
	 * message is possible because the caller has already checked that it exists.
	 */
	private SimplePropertyDefinition deserializeSimplePropertyDefinition(T def, JsonNode node) throws SerializationError {
		SimplePropertyDefinition propDef = new SimplePropertyDefinition();
		SimplePropertyDefinition.SIMPLE_TYPES type = null;
		if (node.has("type") && node.get("type").isValueNode()) {
			try {
				type = SimplePropertyDefinition.SIMPLE_TYPES.valueOf(node.get("type").asText().toUpperCase());
			} catch (IllegalArgumentException e) {
				// Unknown type names fall back to TEXT below
				type = null;
			}
		}
		if (type == null) {
			def.addMessage(SerializationMessage.handleMessage(SerializationMessage.MESSAGE_TYPES.NOTICE,
							"Type on field %s unknown or missing, assuming TEXT", node.get("field").textValue()));
			type = SimplePropertyDefinition.SIMPLE_TYPES.TEXT;
		}
		propDef.setType(type);
		return propDef;
	}

	/**
	 * Check if {@code JsonNode} has a specified field.
	 *
	 * @param node node to check
	 * @param name property name
	 * @param failOnHasField determines if condition to fail is to have or not to have the field
	 * @param messageType severity of created error message
	 * @return true on success, false otherwise
	 */
	private boolean checkHasField(T def, JsonNode node, String name, boolean failOnHasField, SerializationMessage.MESSAGE_TYPES messageType) throws SerializationError {
		// The check fails when the field's presence equals failOnHasField. Every call in this
		// class passes false, so it fails on a missing field, adds a message such as "Missing
		// field: relation", and leaves the caller to skip the property.
		if (node.has(name) == failOnHasField) {
			String message = String.format("%s: %s", failOnHasField ?"Has invalid field" : "Missing field", name);
			def.addMessage(SerializationMessage.handleMessage(messageType, message));
			return false;
		}

		return true;
	}
	
}
