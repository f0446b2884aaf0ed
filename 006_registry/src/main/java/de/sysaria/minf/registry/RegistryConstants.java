/*
 * Holds the constants shared across the registry: a pattern that checks UUID text, the JSON field
 * names used when serializing registry objects, candidate key names for external identifiers,
 * relative URL templates and the timestamp formatter. All members are static and final, so the
 * class is only read from and never needs an instance.
 */
package de.sysaria.minf.registry;

import java.time.format.DateTimeFormatter;
import java.util.regex.Pattern;

public class RegistryConstants {

	/**
	 * The pattern is anchored at both ends, so the whole string must be 8-4-4-4-12 hex digits in
	 * either case; "123e4567-e89b-12d3-a456-426614174000" matches, while the same digits without
	 * hyphens or inside braces do not.
	 */
	public static final Pattern UUID_PATTERN = Pattern.compile(
			"^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");

	public static final String SERIALIZATION_DEFINITION_NAME_FIELD = "definition_name";
	public static final String SERIALIZATION_DEFINITION_VERSION_FIELD = "definition_version";
	public static final String SERIALIZATION_NEXT_VERSION_FIELD = "next_version";
	public static final String SERIALIZATION_IS_CURRENT_VERSION_FIELD = "current_version";

	public static final String SERIALIZATION_UNIQUEID_FIELD = "uniqueId";
	public static final String SERIALIZATION_ENTITYID_FIELD = "entityId";
	public static final String SERIALIZATION_CREATION_FIELD = "creation";
	public static final String SERIALIZATION_READONLY_FIELD = "readOnly";
	public static final String SERIALIZATION_PUBLISHED_FIELD = "published";
	public static final String SERIALIZATION_DRAFT_FIELD = "draft";
	public static final String SERIALIZATION_TEMPLATE_FIELD = "template";
	public static final String SERIALIZATION_DELETED_FIELD = "deleted";
	public static final String SERIALIZATION_PROPERTIES_FIELD = "properties";
	public static final String SERIALIZATION_COMPOSITE_FIELD = "composite";
	public static final String SERIALIZATION_LAYERS_FIELD = "layers";
	public static final String SERIALIZATION_LAYER_FIELD = "layer";

	public static final String SERIALIZATION_IMPORTED_FIELD = "imported";
	public static final String SERIALIZATION_SOURCE_ID_FIELD = "sourceId";
	public static final String SERIALIZATION_SOURCE_LABEL_FIELD = "sourceLabel";

	/**
	 * The "@" prefix keeps these inner keys of a value object (language, value, reference) apart
	 * from ordinary property names.
	 */
	public static final String SERIALIZATION_INNER_LANG_FIELD = "@lang";
	public static final String SERIALIZATION_INNER_VALUE_FIELD = "@value";
	public static final String SERIALIZATION_INNER_REFERENCE_FIELD = "@reference";

	public static final String SERIALIZATION_RELATED_LOCALIZED_STRINGS_FIELD = "relatedLocalizedStrings";

	/**
	 * These are the key names under which an external identifier may appear in serialized input.
	 */
	public static final String[] SERIALIZATION_EXTERNAL_IDENTIFIER_VARIANTS = new String[] { "_pid", "_id", "_extId",
			"id" };

	public static final String SERIALIZATION_VOCABULARY_FIELD = "vocabulary";
	public static final String SERIALIZATION_ENTITY_FIELD = "entity";

	public static final String SERIALIZATION_LINKS_FIELD = "_links";
	public static final String SERIALIZATION_LINKS_SELF_FIELD = "self";

	/**
	 * These are String.format templates with a %s for each id, and they produce relative paths
	 * without a leading slash; the vocabulary template takes the vocabulary id and then the entry
	 * id, so ("v1", "e7") gives "api/v1/v/v1/e/e7".
	 */
	public static final String VOCABULARY_ENTRY_RELATIVE_URL_PATTERN = "api/v1/v/%s/e/%s";
	public static final String ENTITY_RELATIVE_URL_PATTERN = "api/v1/e/%s";

	/**
	 * ISO_INSTANT prints in UTC with a trailing Z and needs an instant, so formatting a
	 * LocalDateTime throws because it has no offset.
	 */
	public static final DateTimeFormatter SERIALIZATION_DATETIME_FORMATTER = DateTimeFormatter.ISO_INSTANT;
}
