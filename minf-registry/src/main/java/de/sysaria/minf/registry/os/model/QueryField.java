package de.sysaria.minf.registry.os.model;

import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition.SIMPLE_TYPES;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A field of the entity index that a search query is run against
 */
@Data
@AllArgsConstructor
public class QueryField {
    /**
     * Path of the property in the indexed document, e.g. "properties.title"
     */
    private String fieldPath;
    private float boost;
    /**
     * Whether a substring (wildcard) clause is added for this field
     */
    private boolean wildcard;
    private SIMPLE_TYPES type;

    /**
     * Text values are indexed either plain or as objects with "@value" or "@reference" (multilingual and
     * vocabulary values), so text fields are queried under all three paths.
     */
    public List<String> getQueryFieldPaths() {
        if (type == SIMPLE_TYPES.TEXT || type == SIMPLE_TYPES.LONGTEXT) {
            return List.of(fieldPath, fieldPath + ".@value", fieldPath + ".@reference");
        }
        return List.of(fieldPath);
    }
}
