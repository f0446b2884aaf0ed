/*
 * Extends the simple property view with the vocabulary's definition and entries, entity view items
 * keyed by string, and query flags. Checks against the entries tell whether a given value is a
 * known key or free text, and both checks depend on the property being set.
 */
package de.sysaria.minf.registry.view.model;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * This is a {@link PropertyViewItem} implementation for properties with a
 * vocabulary attached.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VocabularyPropertyViewItem extends SimplePropertyViewItem {

    private VocabularyDefinition vocabularyDefinition;

    private List<VocabularyEntry> vocabularyEntries;

    private Map<String, EntityViewItem> entityViewItems;

    private List<String> queryFlags;

    /**
     * False whenever the property is unset or the entries are null. Otherwise it is true if any
     * entry key equals the value exactly.
     */
    public boolean isVocabularyMatch(final String value) {
        return this.isSet() && this.vocabularyEntries != null &&
                this.vocabularyEntries.stream().anyMatch(v -> v.getKey().equals(value));
    }

    /**
     * Not the negation of isVocabularyMatch, because both return false when the property is unset
     * or the entries are null. With keys "a" and "b", the value "c" is a free entry and "a" is
     * not.
     */
    public boolean isFreeEntry(final String value) {
        return this.isSet() && this.vocabularyEntries != null
                && this.vocabularyEntries.stream().noneMatch(v -> v.getKey().equals(value));
    }

    /**
     * Set means both a property and its value are present.
     */
    public boolean isSet() {
        return this.getProperty() != null && this.getProperty().getValue() != null;
    }

    /**
     * Constructor.
     *
     * @param definition the property definition
     * @param entity     the property
     */
    public VocabularyPropertyViewItem(final PropertyDefinition definition, final Property entity) {
        super(definition, entity);
    }

    /**
     * Creates the list on first use, and duplicates are kept.
     */
    public void addQueryParam(final String flag) {
        if (queryFlags == null) {
            queryFlags = new ArrayList<>();
        }
        queryFlags.add(flag);
    }

    public String queryParamsAsString() {
        // Returns null if no flag was ever added. The flags "x" and "y" become "x,y", with no
        // spaces.
        return queryFlags != null
                ? queryFlags.stream()
                        .collect(Collectors.joining(","))
                : null;
    }

}// end class
