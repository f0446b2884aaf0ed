/*
 * Abstract persisted definition, stored as a MongoDB document, holding metadata and a list of
 * property blocks whose properties the query methods below read. The compound index makes each
 * name/version pair unique. Every lookup starts from getAllProperties, which flattens the blocks
 * into one top-level list. Flag queries then descend recursively into hierarchical properties and
 * keep only the leaves. Path lookups walk the same tree one name segment at a time.
 */
package de.sysaria.minf.registry.model.definition;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.serialization.SerializationMessage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.Indexed;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@CompoundIndex(def = "{'name': 1, 'version': 1}", unique = true)
@Getter
@Setter
@EqualsAndHashCode
@ToString
public abstract class BaseDefinition implements Identifiable {

    private static final long serialVersionUID = 4908093821116664728L;

    @Id
    private String uniqueId;
    
    @Indexed
    private String name;
    private long version;
    private Instant creationInstant;
    private String userUniqueId;
    private String label;
    private String messageCode;
    private String endpointUrl;
    private String endpointMethod;
    
    @Indexed
    private String nextVersionUniqueId;
    private boolean system;
    private List<SerializationMessage> messages;
    private List<PropertyDefinitionBlock> propertyBlocks;
    private List<String> previewPropertyIdentifiers;

    public boolean isRemote() {
        return endpointUrl != null;
    }

    /**
     * Falls back to the name with a tilde prefix, so a definition named "book" without an explicit
     * code yields "~book".
     */
    public String getMessageCode() {
        return messageCode != null ? messageCode : "~" + name;
    }

    /**
     * Explicit preview identifiers take priority. If none are set, or none of them match, the
     * preview falls back to every top-level non-system simple or vocabulary property. Hierarchical
     * properties are excluded from that fallback because they are neither simple nor vocabulary.
     */
    public List<PropertyDefinition> getPreviewProperties() {
        List<PropertyDefinition> previewProperties = null;
        if (previewPropertyIdentifiers != null && !previewPropertyIdentifiers.isEmpty()) {
            previewProperties = getAllProperties().stream()
                    .filter(p -> previewPropertyIdentifiers.contains(p.getIdentifier())).toList();
        }
        if (previewProperties == null || previewProperties.isEmpty()) {
            previewProperties = getAllProperties().stream()
                    .filter(p -> !p.isSystem() && (p.isSimple() || p.isVocabulary())).toList();
        }
        return previewProperties;
    }
    
    /**
     * The message list is created lazily, so messages stays null until the first message is added.
     */
    public void addMessage(SerializationMessage message) {
        if (messages == null) {
            messages = new ArrayList<>();
        }
        messages.add(message);
    }
    
    /**
     * Splits a dotted identifier into path segments, so "address.city" looks up "city" inside the
     * property named "address".
     */
    public PropertyDefinition getDefinition(String identifier) {
        String[] path = identifier.split("\\.");
        return getDefinition(getAllProperties(), path);
    }
    
    public PropertyDefinition getDefinition(String... path) {
        return getDefinition(getAllProperties(), path);
    }
    
    public boolean hasAutoqueryProperties() {
        return !getAutoqueryProperties().isEmpty();
    }
    
    public boolean hasAutofillProperties() {
        return !getAutofillProperties().isEmpty();
    }
    
    /**
     * Only the top-level properties of each block are returned, in block order. Children of
     * hierarchical properties are not included here, and Stream.toList gives an unmodifiable list.
     */
    public List<PropertyDefinition> getAllProperties() {
        return propertyBlocks.stream().flatMap(b -> b.getProperties().stream()).toList();
    }
    
    public List<VocabularyPropertyDefinition> getAutoqueryProperties() {
        return getProperties(getAllProperties(), PROPERTY_FLAGS.AUTOQUERY);
    }

    public List<VocabularyPropertyDefinition> getAutofillProperties() {
        return getProperties(getAllProperties(), PROPERTY_FLAGS.AUTOFILL);
    }

    public List<VocabularyPropertyDefinition> getEntityVocabularyProperties() {
        return getProperties(getAllProperties(), PROPERTY_FLAGS.ENTITY_VOCABULARY);
    }
    
    public List<PropertyDefinition> getExternalIdentifierProperties() {
        return getProperties(getAllProperties(), PROPERTY_FLAGS.EXTERNAL_IDENTIFIER);
    }
    
    @SuppressWarnings("unchecked")
    private <T extends PropertyDefinition> List<T> getProperties(List<PropertyDefinition> properties, PROPERTY_FLAGS... flags) {
        List<T> matchingDefinitions = new ArrayList<>();
        for (PropertyDefinition pd : properties) {
            if (pd.isHierarchical()) {
                matchingDefinitions.addAll(getProperties( HierarchicalPropertyDefinition.class.cast(pd).getProperties(), flags));
            } else {
                if (getPropertyIsMatch(pd, flags)) {
                    matchingDefinitions.add((T) pd);
                }
            }
        }
        return matchingDefinitions;
    }
    
    /**
     * Every given flag must hold, so passing several flags means AND. With no flags at all, every
     * property matches.
     */
    private boolean getPropertyIsMatch(PropertyDefinition pd, PROPERTY_FLAGS... flags) {
        for (PROPERTY_FLAGS flag : flags) {
            // The vocabulary flags reject a non-vocabulary property before casting, so the cast
            // only runs on a vocabulary property.
            if (flag.equals(PROPERTY_FLAGS.AUTOQUERY) && (!pd.isVocabulary() || !VocabularyPropertyDefinition.class.cast(pd).isAutoQuery())
                    || flag.equals(PROPERTY_FLAGS.AUTOFILL) && (!pd.isVocabulary() || !VocabularyPropertyDefinition.class.cast(pd).isAutofill())
                    || flag.equals(PROPERTY_FLAGS.ENTITY_VOCABULARY) && (!pd.isVocabulary() || !VocabularyPropertyDefinition.class.cast(pd).isEntity()) 
                    || flag.equals(PROPERTY_FLAGS.EXTERNAL_IDENTIFIER) && !pd.isExternalIdentifier()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Matches path[0] against property names at this level. On the last segment it returns that
     * property; otherwise it recurses into a hierarchical property's children with the remaining
     * segments. A name match on a non-hierarchical property with segments left over does not stop
     * the loop, and null is returned when nothing matches.
     */
    private static PropertyDefinition getDefinition(List<PropertyDefinition> properties, final String[] path) {
        if (properties != null) {
            for (PropertyDefinition def : properties) {
                if (def.getName().equals(path[0])) {
                    if (path.length == 1) {
                        return def;
                    }
                    // isAssignableFrom accepts subclasses too, unlike the exact-class check in
                    // isHierarchical.
                    if (HierarchicalPropertyDefinition.class.isAssignableFrom(def.getClass())) {

                        return getDefinition(HierarchicalPropertyDefinition.class.cast(def).getProperties(), Arrays.copyOfRange(path, 1, path.length));
                    }
                }
            }
        }
        return null;
    }
    
    private enum PROPERTY_FLAGS {
        AUTOFILL,
        AUTOQUERY,
        ENTITY_VOCABULARY,
        EXTERNAL_IDENTIFIER;
    }
}
