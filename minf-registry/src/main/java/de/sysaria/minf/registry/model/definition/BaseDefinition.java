/*
 * An abstract, MongoDB-mapped definition that owns blocks of property definitions and derives
 * views over them. getAllProperties flattens the blocks in order and feeds every lookup: preview
 * and ordered lists, flag-filtered lists, and name-path resolution. The flag-filtered lists and
 * path resolution also descend into hierarchical properties. propertyBlocks must be set before any
 * of these are called. Endpoint getters fall back to endpointUrl, and the message code falls back
 * to a key derived from the name.
 */
package de.sysaria.minf.registry.model.definition;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.serialization.base.SerializationMessage;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.Indexed;

/**
 * Lombok skips generating accessors that are written out below, so those versions replace the
 * plain getters. The compound index makes each name and version pair unique.
 */
@Data
@CompoundIndex(def = "{'name': 1, 'version': 1}", unique = true)
public abstract class BaseDefinition implements Identifiable {

  /**
   * Each flag selects one subset in getProperties. RELATION is tested directly, and the others go
   * through getPropertyIsMatch.
   */
  public static enum PROPERTY_FLAGS {
    AUTOFILL, AUTOQUERY, ENTITY_VOCABULARY, EXTERNAL_IDENTIFIER, RELATION, PRESENTATION, IMAGE_RENDERING;
  }

  private static final Logger log = LoggerFactory.getLogger(BaseDefinition.class);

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

  private String endpointSearchUrl;

  private String endpointGetUrl;

  private String endpointMethod;

  @Indexed
  private String nextVersionUniqueId;

  private boolean system;

  private List<SerializationMessage> messages;

  private List<PropertyDefinitionBlock> propertyBlocks;

  private List<String> previewPropertyIdentifiers;

  /**
   * Returns the endpoint search URL. If it is not set, the general endpoint URL
   * is returned.
   * 
   * @return
   */
  public String getEndpointSearchUrl() {
    if (this.endpointSearchUrl != null) {
      return this.endpointSearchUrl;
    }
    return this.endpointUrl;
  }

  /**
   * Returns the endpoint GET URL. If it is not set, the general endpoint URL
   * is returned.
   * 
   * @return
   */
  public String getEndpointGetUrl() {
    if (this.endpointGetUrl != null) {
      return this.endpointGetUrl;
    }
    return this.endpointUrl;
  }

  /**
   * Returns {@code true} if any endpoint url is set.
   * 
   * @return
   */
  public boolean isRemote() {
    // The two getters already fall back to endpointUrl, so this is true exactly when at least one
    // of the three URL fields is non-null.
    return this.endpointUrl != null || this.getEndpointGetUrl() != null || this.getEndpointSearchUrl() != null;
  }

  /**
   * Returns the label translation key.
   * 
   * @return
   */
  public String getMessageCode() {
    // Without an explicit code the key is built from the name. For example, name "book" gives
    // "~book", and a null name gives "~null".
    return this.messageCode != null ? this.messageCode : ("~" + this.name);
  }

  /**
   * Returns the explicitly set preview properties, filled up to 5 entries with
   * properties in their defined sequence.
   * 
   * @return
   */
  public List<PropertyDefinition> getPreviewProperties() {
    List<PropertyDefinition> previewProperties = new ArrayList<>();
    // Explicit identifiers are matched against PropertyDefinition.getIdentifier in list order,
    // taking the first match. A repeated identifier adds the same property twice.
    if (this.previewPropertyIdentifiers != null && !this.previewPropertyIdentifiers.isEmpty()) {
      for (String previewPropertyIdentifier : this.previewPropertyIdentifiers) {
        Optional<PropertyDefinition> prevPd = this.getAllProperties().stream()
            .filter(p -> p.getIdentifier().equals(previewPropertyIdentifier)).findFirst();
        if (prevPd.isPresent()) {
          previewProperties.add(prevPd.get());
        } else {
          log.warn("Skipping unknown preview property identifier: " + previewPropertyIdentifier);
        }
      }
    }
    // Pads from the start of getAllProperties up to 5 entries, skipping those already chosen. With
    // 2 explicit entries, the first 3 other properties are appended. More than 5 explicit entries
    // are all kept.
    if (previewProperties.size() < 5) {
      // The contains check relies on PropertyDefinition equality, so an equal property already
      // chosen is not padded in again.
      previewProperties.addAll(this.getAllProperties().stream()
          .filter(p -> !previewProperties.contains(p)).limit(5 - previewProperties.size()).toList());
    }
    return previewProperties;
  }

  /**
   * Returns the preview properties plus all remaining non-system properties in
   * the defined sequence.
   * 
   * @return
   */
  public List<PropertyDefinition> getOrderedProperties() {
    List<PropertyDefinition> orderedProperties = new ArrayList<>();
    orderedProperties.addAll(getPreviewProperties());
    // Preview entries stay even when they are system properties. Only the remaining properties are
    // filtered by isSystem, and they keep their block order.
    orderedProperties.addAll(
        getAllProperties().stream().filter(p -> !orderedProperties.contains(p) && !p.isSystem()).toList());
    return orderedProperties;
  }

  /**
   * Adds the given message to the {@link #messages} collection and initializes
   * the collection if necessary.
   * 
   * @param message
   */
  public void addMessage(SerializationMessage message) {
    // The list is created lazily because messages may still be null on a fresh or loaded instance.
    if (this.messages == null) {
      this.messages = new ArrayList<>();
    }
    this.messages.add(message);
  }

  public PropertyDefinition getDefinition(String identifier) {
    // A dotted identifier is split into name segments. For example, "address.city" becomes
    // ["address", "city"] and is resolved one level per segment.
    String[] path = identifier.split("\\.");
    return getDefinition(this.getAllProperties(), path);
  }

  /**
   * The path needs at least one segment, because the resolver reads path[0] unconditionally.
   */
  public PropertyDefinition getDefinition(String... path) {
    return getDefinition(this.getAllProperties(), path);
  }

  public boolean hasAutoqueryProperties() {
    return !this.getAutoqueryProperties().isEmpty();
  }

  public boolean hasAutofillProperties() {
    return !this.getAutofillProperties().isEmpty();
  }

  public boolean hasImageRenderingProperties() {
    return !this.getImageRenderingProperties().isEmpty();
  }

  public List<PropertyDefinition> getAllProperties() {
    // Properties are concatenated block by block in their defined order. Stream.toList returns an
    // unmodifiable list, so callers cannot add to it.
    return this.propertyBlocks.stream().flatMap(b -> b.getProperties().stream()).toList();
  }

  public List<VocabularyPropertyDefinition> getAutoqueryProperties() {
    return getProperties(this.getAllProperties(), PROPERTY_FLAGS.AUTOQUERY);
  }

  public List<RelationPropertyDefinition> getRelationProperties() {
    return getProperties(this.getAllProperties(), PROPERTY_FLAGS.RELATION);
  }

  public List<VocabularyPropertyDefinition> getAutofillProperties() {
    return getProperties(this.getAllProperties(), PROPERTY_FLAGS.AUTOFILL);
  }

  public List<VocabularyPropertyDefinition> getEntityVocabularyProperties() {
    return getProperties(this.getAllProperties(), PROPERTY_FLAGS.ENTITY_VOCABULARY);
  }

  public List<PropertyDefinition> getExternalIdentifierProperties() {
    return getProperties(this.getAllProperties(), PROPERTY_FLAGS.EXTERNAL_IDENTIFIER);
  }

  public List<PropertyDefinition> getImageRenderingProperties() {
    return getProperties(this.getAllProperties(), PROPERTY_FLAGS.IMAGE_RENDERING);
  }

  /**
   * Each property is tested, and each hierarchical property's children are then searched
   * recursively. A matching parent therefore appears before its matching descendants. The cast to
   * T is unchecked, so the returned element type depends on the flag. For example, AUTOQUERY,
   * AUTOFILL and ENTITY_VOCABULARY only admit properties for which isVocabulary is true.
   */
  public static <T extends PropertyDefinition> List<T> getProperties(List<PropertyDefinition> properties,
      PROPERTY_FLAGS flag) {
    List<T> matchingDefinitions = new ArrayList<>();
    if (properties != null) {
      for (PropertyDefinition pd : properties) {
        // RELATION bypasses getPropertyIsMatch, which has no clause for it and would accept every
        // property.
        if (flag.equals(PROPERTY_FLAGS.RELATION)) {
          if (pd.isRelation()) {
            matchingDefinitions.add((T) pd);
          }
        } else {
          if (BaseDefinition.getPropertyIsMatch(pd, flag)) {
            matchingDefinitions.add((T) pd);
          }
        }
        // Recursion happens whether or not the parent itself matched, so nested matches are found
        // under non-matching parents too.
        if (pd.isHierarchical()) {
          matchingDefinitions
              .addAll(getProperties(HierarchicalPropertyDefinition.class.cast(pd).getProperties(), flag));
        }
      }
    }
    return matchingDefinitions;
  }

  private static boolean getPropertyIsMatch(PropertyDefinition pd, PROPERTY_FLAGS flag) {
    // Each clause rejects the property when the given flag's condition fails, and any flag without
    // a clause returns true. For the vocabulary flags, isVocabulary is checked before the cast, so
    // other properties never reach it. IMAGE_RENDERING needs imageProcessing to equal "render"
    // exactly.
    if ((flag.equals(PROPERTY_FLAGS.AUTOQUERY)
        && (!pd.isVocabulary()
            || !VocabularyPropertyDefinition.class.cast(pd).isAutoQuery()))
        || (flag.equals(PROPERTY_FLAGS.AUTOFILL)
            && (!pd.isVocabulary()
                || !VocabularyPropertyDefinition.class.cast(pd).isAutofill()))
        || (flag.equals(PROPERTY_FLAGS.ENTITY_VOCABULARY)
            && (!pd.isVocabulary()
                || !VocabularyPropertyDefinition.class.cast(pd).isEntity()))
        || (flag.equals(PROPERTY_FLAGS.PRESENTATION)
            && (pd.getPresentationProperty() == null || pd.getPresentationProperty().isBlank()))
        || (flag.equals(PROPERTY_FLAGS.IMAGE_RENDERING)
            && (pd.getImageProcessing() == null || !pd.getImageProcessing().equals("render")))
        || (flag.equals(PROPERTY_FLAGS.EXTERNAL_IDENTIFIER)
            && !pd.isExternalIdentifier())) {
      return false;
    }
    return true;
  }

  private static PropertyDefinition getDefinition(List<PropertyDefinition> properties, String[] path) {
    if (properties != null) {
      for (PropertyDefinition def : properties) {
        // The first property whose name equals the current segment wins. If it is not hierarchical
        // and segments remain, the loop moves on to later properties with the same name.
        if (def.getName().equals(path[0])) {
          if (path.length == 1) {
            return def;
          } else if (HierarchicalPropertyDefinition.class.isAssignableFrom(def.getClass())) {
            // The child search's result is returned directly, even when it is null, so later
            // siblings with the same name are not tried after descending.
            return getDefinition(
                HierarchicalPropertyDefinition.class.cast(def).getProperties(),
                Arrays.copyOfRange(path, 1, path.length));
          }
        }
      }
    }
    // Null means either no property matched a segment or the property list was null.
    return null;
  }

}
