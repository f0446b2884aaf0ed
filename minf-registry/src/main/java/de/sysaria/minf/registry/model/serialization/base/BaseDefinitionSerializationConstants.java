/*
 * Gathers the string field names used by the base definition serialization code as compile-time
 * constants, in a class that cannot be instantiated.
 */
package de.sysaria.minf.registry.model.serialization.base;

public class BaseDefinitionSerializationConstants {

	// Hide constructor
	private BaseDefinitionSerializationConstants() {}

	/**
	 * These are compile-time constants, so other classes copy the values in when compiled and must
	 * be recompiled after a change. VOCABULARY_ENTITY_FIELD and ENTITY_NAME_FIELD are both
	 * "entity", and changing one leaves the other as it is. Keys must stay exactly as written,
	 * including the mixed casing of "localCreation".
	 */
	public static final String PROPERTIES_FIELD = "properties",
			PREVIEW_PROPERTIES_FIELD = "preview_properties",
			PROPERTY_BLOCKS_FIELD = "blocks",
			FIELD_FIELD = "field",
			VOCABULARY_FIELD = "vocabulary", VOCABULARY_ENTITY_FIELD = "entity", VOCABULARY_ENTITY_RELATION_VOCABULARY_FIELD = "relation_vocabulary", VOCABULARY_ENTITY_RELATION_TYPE_FIELD = "relation_type",
			PROPERTY_MANDATORY_FIELD = "mandatory",
			PROPERTY_IDENTIFIER_FIELD = "identifier",
			PROPERTY_MULTIPLE_FIELD = "multiple",
			PROPERTY_VALID_FIELD = "valid",
			PROPERTY_MULTILANG_FIELD = "multilang",
			PROPERTY_NAME_FIELD = "name",
			PROPERTY_CODE_FIELD = "code",
			SYSTEM_ENTITY_FIELD = "system",
			PROPERTY_VOCABULARY_STRICT_FIELD = "strict",
			PROPERTY_VOCABULARY_DEFAULT_FIELD = "default",
			PROPERTY_VOCABULARY_QUERY_FIELD = "query",
			PROPERTY_VOCABULARY_AUTOQUERY_FIELD = "autoquery",
			PROPERTY_VOCABULARY_AUTOFILL_FIELD = "autofill",
			ENTITY_PRESENTATION_PROPERTIES_FIELD = "presentation",
			ENTITY_NAME_FIELD = "entity",
			ENTITY_PRIMARY_FIELD = "primary",
			ENTITY_COMPOSITING_FIELD = "compositing",
			ENTITY_LOCAL_CREATION_FIELD = "localCreation";

}
