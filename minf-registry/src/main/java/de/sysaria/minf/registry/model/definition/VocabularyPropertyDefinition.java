/*
 * Property definition whose values come from a vocabulary, with display, query and entity-relation
 * settings and optional autofill rules. The entryKeys field is excluded from JSON and from Spring
 * Data mapping.
 */
package de.sysaria.minf.registry.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Transient;

@Data
@EqualsAndHashCode(callSuper = true)
public class VocabularyPropertyDefinition extends PropertyDefinition {

    private static final long serialVersionUID = 7972999599937195954L;

    private String vocabulary;

    private boolean strict;

    private boolean radio;

    private boolean query;

    private boolean autoQuery;

    private boolean entity;

    private boolean invertible;

    private boolean relatedEntity;

    private String defaultEntry;

    private String entityRelationVocabulary;

    private String entityRelationType;

    private List<AutofillPropertyDefinition> autofillProperties;

    @Transient
    @JsonIgnore
    private List<String> entryKeys;

    /**
     * True for any non-empty list, including the fill-all case below.
     */
    public boolean isAutofill() {
        return (this.autofillProperties != null && !this.autofillProperties.isEmpty());
    }

    /**
     * A single entry whose property name is "true" means fill every property; more than one entry
     * is always treated as a specific list.
     */
    public boolean isAutofillAll() {
        return (this.autofillProperties != null && this.autofillProperties.size() == 1
                && this.autofillProperties.get(0).getPropertyName().equals("true"));
    }

}
