/*
 * Abstract base for property definitions: Lombok @Data generates the accessors, equals and
 * hashCode, and the methods here turn the raw string lists into flags. Type checks compare the
 * exact runtime class, except the hierarchical check, which accepts subclasses. The as-methods
 * cast without checking first and throw ClassCastException on a mismatch.
 */
package de.sysaria.minf.registry.model.definition;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.sysaria.minf.registry.RegistryConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.data.annotation.Transient;

@Data
public abstract class PropertyDefinition implements Serializable {

    private static final long serialVersionUID = 8006255947259478674L;

    private String name;

    private String messageCode;

    private String identifier;

    private boolean mandatory;

    private boolean externalIdentifier;

    private List<String> multilang;

    private String mandatoryGroup;

    private List<String> valid;

    private List<String> multiplicity;

    private String presentationProperty;

    private String imageProcessing;

    private boolean excludeFromQuery;

    private float queryBoost;

    private RegistryConstants.PropertyCompositionMethods compositionMethod = RegistryConstants.PropertyCompositionMethods.DEFAULT;

    private RegistryConstants.PropertyCompositionFlags compositionFlag = RegistryConstants.PropertyCompositionFlags.NONE;

    public boolean isSimple() {
        return this.getClass().equals(SimplePropertyDefinition.class);
    }

    public boolean isVocabulary() {
        return this.getClass().equals(VocabularyPropertyDefinition.class);
    }

    /**
     * Exact class match; RelationPropertyDefinition also extends HierarchicalPropertyDefinition,
     * so a relation passes both this check and isHierarchical.
     */
    public boolean isRelation() {
        return this.getClass().equals(RelationPropertyDefinition.class);
    }

    public boolean isHierarchical() {
        return HierarchicalPropertyDefinition.class.isAssignableFrom(this.getClass());
    }

    public SimplePropertyDefinition asSimple() {
        return SimplePropertyDefinition.class.cast(this);
    }

    public VocabularyPropertyDefinition asVocabulary() {
        return VocabularyPropertyDefinition.class.cast(this);
    }

    public HierarchicalPropertyDefinition asHierarchical() {
        return HierarchicalPropertyDefinition.class.cast(this);
    }

    public RelationPropertyDefinition asRelation() {
        return RelationPropertyDefinition.class.cast(this);
    }

    public boolean isValidated() {
        return (this.valid != null && !this.valid.isEmpty());
    }

    /**
     * A null list, an empty list or the single entry "false" means single-valued; any other
     * content, such as ["true"], makes the property multiple.
     */
    public boolean isMultiple() {
        return (this.multiplicity != null
                && !this.multiplicity.isEmpty() && (this.multiplicity.size() != 1 || !this.multiplicity.get(0).equals("false")));
    }

    public boolean isMultilingual() {
        return (this.multilang != null && !this.multilang.isEmpty() && (this.multilang.size() != 1 || !this.multilang.get(0).equals("false")));
    }

    /**
     * True only when the list names languages: ["de","en"] gives true, while ["true"] alone gives
     * false.
     */
    public boolean isSpecifiedLanguages() {
        return (this.isMultilingual() && (this.multilang.size() != 1 || !this.multilang.get(0).equals("true")));
    }

    /**
     * Drops the "true"/"false" markers, so ["true","de"] yields ["de"]; the stream result is
     * unmodifiable.
     */
    public List<String> getAllowedLanguages() {
        return (this.isSpecifiedLanguages() ? this.multilang.stream()
                .filter(l -> !l.equals("true") && !l.equals("false")).toList() : new ArrayList<String>(0));
    }

    /**
     * A null name throws NullPointerException here.
     */
    public boolean isSystem() {
        return this.getName().startsWith("_");
    }

    @JsonIgnore
    @Transient
    public String getIdentifierWithoutEntity() {
        // Text after the first dot, so "person.name" gives "name"; with no dot, indexOf returns -1
        // and the whole identifier comes back.
        return identifier.substring(identifier.indexOf('.') + 1);
    }

    /**
     * An explicit messageCode wins; otherwise "~" is prefixed to the identifier unless it already
     * starts with one, so "a.b" becomes "~a.b".
     */
    public String getMessageCode() {
        if (this.messageCode != null) return this.messageCode;
        if (this.identifier.startsWith("~")) return this.identifier;
        return "~" + this.identifier;
    }

}
