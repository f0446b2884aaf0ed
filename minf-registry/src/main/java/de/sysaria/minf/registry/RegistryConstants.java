/*
 * Holds the shared constants of the registry: the field names used when registry objects are
 * serialized, grouped by definition, entry, property, value and API result. It also holds the
 * relative URL templates, the date format, a UUID check and two enums for composite properties.
 * Keeping these names in one place lets the writing and reading sides use the same keys. In
 * BaseDefinedObject, published is the inverse of draft, so the "published" and "draft" keys
 * describe one state.
 */
package de.sysaria.minf.registry;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

public class RegistryConstants {

	/**
	 * Anchored with ^ and $, so the whole string must match five hex groups of 8-4-4-4-12
	 * characters in either case; "123e4567-e89b-12d3-a456-426614174000" matches, the same value in
	 * braces or with extra spaces does not.
	 */
	public static final Pattern UUID_PATTERN = Pattern
			.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

	/**
	 * These four keys describe which definition, and which version of it, a serialized object
	 * belongs to.
	 */
	public static final String SERIALIZATION_DEFINITION_NAME_FIELD = "definition_name";

	public static final String SERIALIZATION_DEFINITION_VERSION_FIELD = "definition_version";

	public static final String SERIALIZATION_NEXT_VERSION_FIELD = "next_version";

	public static final String SERIALIZATION_IS_CURRENT_VERSION_FIELD = "current_version";

	// Entry Fields

	public static final String SERIALIZATION_UNIQUEID_FIELD = "uniqueId";

	public static final String SERIALIZATION_ENTITYID_FIELD = "entityId";

	public static final String SERIALIZATION_CREATION_FIELD = "creation";

	public static final String SERIALIZATION_READONLY_FIELD = "readOnly";

	/**
	 * Published and draft are opposite views of one flag, so a serialized object should never
	 * carry both as true.
	 */
	public static final String SERIALIZATION_PUBLISHED_FIELD = "published";

	public static final String SERIALIZATION_DRAFT_FIELD = "draft";

	public static final String SERIALIZATION_VALID_FIELD = "valid";

	public static final String SERIALIZATION_TEMPLATE_FIELD = "template";

	public static final String SERIALIZATION_DELETED_FIELD = "deleted";

	public static final String SERIALIZATION_PROPERTIES_FIELD = "properties";

	// Property Fields

	public static final String SERIALIZATION_COMPOSITE_FIELD = "composite";

	public static final String SERIALIZATION_LAYERS_FIELD = "layers";

	public static final String SERIALIZATION_LAYER_FIELD = "layer";

	public static final String SERIALIZATION_IMPORTED_FIELD = "imported";

	public static final String SERIALIZATION_SOURCE_ID_FIELD = "sourceId";

	public static final String SERIALIZATION_SOURCE_LABEL_FIELD = "sourceLabel";

	// Value Fields

	public static final String SERIALIZATION_INNER_LANG_FIELD = "@lang";

	/**
	 * The value keys start with "@", which keeps them apart from the plain keys of the same
	 * object, such as "value" and "key".
	 */
	public static final String SERIALIZATION_INNER_VALUE_FIELD = "@value";

	public static final String SERIALIZATION_INNER_REFERENCE_FIELD = "@reference";

	public static final String SERIALIZATION_INNER_NAMESPACE_FIELD = "@namespace";

	public static final String SERIALIZATION_RELATED_LOCALIZED_STRINGS_FIELD = "relatedLocalizedStrings";

	public static final String SERIALIZATION_KEY_FIELD = "key";

	/**
	 * Mapping field name of the key value of the inverse assertion statement
	 */
	public static final String SERIALIZATION_INVERTS_KEY_FIELD = "invertsKey";

	public static final String SERIALIZATION_PRIMARY_VALUE_FIELD = "primaryValue";

	public static final String SERIALIZATION_VALUE_FIELD = "value";

	public static final String SERIALIZATION_VARIANTS_FIELD = "variants";

	public static final String SERIALIZATION_SCORE_FIELD = "score";

	public static final String SERIALIZATION_REFERENCES_FIELD = "references";

	public static final String SERIALIZATION_PARENT_FIELD = "parent";

	public static final String SERIALIZATION_NARROWER_FIELD = "narrower";

	public static final String SERIALIZATION_ANCESTORS_FIELD = "ancestors";

	public static final String SERIALIZATION_BROADER_FIELD = "broader";

	/**
	 * Defines set of all variants of external identifier to detect the value.
	 */
	public static final String[] SERIALIZATION_EXTERNAL_IDENTIFIER_VARIANTS = { "_pid", "_id", "_extId", "id" };

	/**
	 * Entry field that contains an external identifier.
	 */
	public static final String SERIALIZATION_EXTERNAL_IDENTIFIER = "_extId";

	/**
	 * Differs from "_vocabulary" only by the leading underscore, so the two keys must not be
	 * confused when reading input.
	 */
	public static final String SERIALIZATION_VOCABULARY_FIELD = "vocabulary";

	public static final String SERIALIZATION_VOCABULARY_IMPORT_FIELD = "_vocabulary";

	// --- API Result Fields ---

	public static final String SERIALIZATION_ENTITY_FIELD = "entity";

	/**
	 * The link and presentation keys start with "_", like the external identifier keys, which
	 * keeps them apart from ordinary entry fields.
	 */
	public static final String SERIALIZATION_LINKS_FIELD = "_links";

	public static final String SERIALIZATION_LINKS_SELF_FIELD = "self";

	public static final String SERIALIZATION_LINKS_EXTERNAL_FIELD = "external";

	public static final String SERIALIZATION_PRESENTATION_FIELD = "_presentation";

	// Relative URL

	public static final String VOCABULARY_ENTRY_RELATIVE_URL_PATTERN = "api/v1/v/%s/e/%s";

	/**
	 * Neither template has a leading slash; String.format fills each %s in order, so "abc" gives
	 * "api/v1/e/abc", and the vocabulary template takes the vocabulary value first and the entry
	 * value second.
	 */
	public static final String ENTITY_RELATIVE_URL_PATTERN = "api/v1/e/%s";

	/**
	 * Format for the parsing and generation of dates within serialized objects.
	 */
	public static final DateTimeFormatter SERIALIZATION_DATETIME_FORMATTER = DateTimeFormatter.ISO_INSTANT;

	/**
	 * Methods that can be used for composite properties to calculate values for
	 * combined property list.
	 *
	 */
	public static enum PropertyCompositionMethods {
		/**
		 * SINGLE here is a different constant from PropertyCompositionFlags.SINGLE; the two never
		 * compare equal.
		 */
		DEFAULT, COLLECTION, SINGLE
	}

	/**
	 * Flags that can be used for composite properties to specify restrictions or
	 * special cases.
	 */
	public static enum PropertyCompositionFlags {
		/**
		 * Reordering these constants changes ordinal() but not name(), so any stored form that
		 * relies on position would shift.
		 */
		NONE, IDENTIFIER, MERGE, SINGLE
	}
}
