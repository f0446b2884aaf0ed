/*
 * Abstract base for one property of a definition. Kind checks compare the exact runtime class, so
 * a subclass of SimplePropertyDefinition would not count as simple. The multiplicity and multilang
 * lists use the literal tokens "true" and "false" as switches alongside other values such as
 * language codes.
 */
package de.sysaria.minf.registry.model.definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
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

    /**
     * Exact class equality, so isSimple, isVocabulary and isHierarchical are each true for one
     * concrete class only.
     */
    public boolean isSimple() {
        return getClass().equals(SimplePropertyDefinition.class);
    }

    public boolean isVocabulary() {
        return getClass().equals(VocabularyPropertyDefinition.class);
    }

    public boolean isHierarchical() {
        return getClass().equals(HierarchicalPropertyDefinition.class);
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

    public boolean isValidated() {
        return valid != null && !valid.isEmpty();
    }

    /**
     * Null, empty or exactly ["false"] means single-valued; ["true"] or any other non-empty
     * content means multiple.
     */
    public boolean isMultiple() {
        return multiplicity != null && !multiplicity.isEmpty() && (multiplicity.size() != 1 || !multiplicity.get(0).equals("false"));
    }

    public boolean isMultilingual() {
        return multilang != null && !multilang.isEmpty() && (multilang.size() != 1 || !multilang.get(0).equals("false"));
    }

    /**
     * ["true"] means multilingual in any language, while a list such as ["de","en"] restricts the
     * allowed languages.
     */
    public boolean isSpecifiedLanguages() {
        return isMultilingual() && (multilang.size() != 1 || !multilang.get(0).equals("true"));
    }

    public List<String> getAllowedLanguages() {
        if (!isSpecifiedLanguages()) {
            return new ArrayList<>(0);
        }
        // The switch tokens are dropped, so ["true","de"] yields ["de"].
        return multilang.stream().filter(l -> !l.equals("true") && !l.equals("false")).toList();
    }

    /**
     * A leading underscore marks a system property, which the preview fallback in BaseDefinition
     * skips.
     */
    public boolean isSystem() {
        return getName().startsWith("_");
    }

    public String getMessageCode() {
        if (messageCode != null) {
            return messageCode;
        }
        // The tilde prefix is not doubled: "~title" is returned as is, while "title" becomes
        // "~title".
        if (identifier.startsWith("~")) {
            return identifier;
        }
        return "~" + identifier;
    }
}
