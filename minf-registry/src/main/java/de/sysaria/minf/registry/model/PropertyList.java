/*
 * Holds a list of Property objects and resolves dot-separated paths such as "a[1].b" against it:
 * get and getByIdentifier read, set writes. IndexedField parses each segment into a label and an
 * optional index. When set meets a segment followed by more segments, it descends into the indexed
 * nested PropertyList of the matching property. On the way it creates the property if needed and
 * pads the nested lists with nulls. An indexed last segment instead writes one slot of a
 * PropertyValueList. Within this class the definitions are only looked up by name for properties
 * set creates, and removeAll walks the same nesting to delete properties and prune emptied lists.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.data.annotation.Transient;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Class representing a list of properties. It is also used for nested properties.
 *
 */
@ToString
@EqualsAndHashCode
public class PropertyList implements Serializable {

  private static final long serialVersionUID = -6867411678627272950L;

  /**
   * Excluded from Spring Data persistence; set uses it only to find a definition by name for
   * properties it creates.
   */
  @Transient
  @Getter
  @Setter
  private List<PropertyDefinition> propertyDefinitions;
  /**
   * Stays null until add, addAll or a creating set; the reading methods treat null as empty.
   */
  @Getter
  @Setter
  private List<Property> properties;

  /**
   * Leaves properties null; with null definitions, properties created later get no definition.
   */
  public PropertyList(List<PropertyDefinition> propertyDefinitions) {
    this.propertyDefinitions = propertyDefinitions;
  }

  /**
   * Returns a list of all values for this property and subproperties.
   * 
   * @return the text of all values
   */
  public List<String> getAllPropertyValues() {
    // Collects from this list's properties and one nested level below them; values nested deeper
    // are not included. Null values are skipped, but an entry is null wherever a value's asText
    // returns null, as the default does.
    List<String> values = new ArrayList<>();
    if (properties == null) {
      return values;
    }
    for (Property p : getProperties()) {
      values.addAll(
          p.valuesAsList().stream().filter(pv -> pv != null).map(pv -> pv.asText()).toList());
      if (p.getProperties() != null) {
        for (PropertyList pl : p.getProperties()) {
          // Slots padded by an indexed set are null, and a new nested list holds no properties.
          if (pl == null || pl.getProperties() == null) {
            continue;
          }
          for (Property subP : pl.getProperties()) {
            values.addAll(subP.valuesAsList().stream().filter(pv -> pv != null)
                .map(pv -> pv.asText()).toList());
          }
        }
      }
    }
    return values;
  }

  public List<Property> get(PropertyDefinition propertyDefinition) {
    // The first segment is dropped, so an identifier "e.a.b" is looked up as the path a, b.
    String[] pathWithEntity = propertyDefinition.getIdentifier().split("\\.");
    String[] getPath = Arrays.copyOfRange(pathWithEntity, 1, pathWithEntity.length);
    return getByIdentifier(getPath);
  }

  /**
   * Unlike get(String[]), segments are compared with labels literally, without index parsing, and
   * every match is returned.
   */
  public List<Property> getByIdentifier(String[] identifier) {
    return getByIdentifierInProperties(getProperties(), identifier);
  }

  private List<Property> getByIdentifierInProperties(List<Property> properties,
      String[] identifier) {
    List<Property> result = new ArrayList<>();
    if (properties != null) {
      for (Property prop : properties) {
        // Every property with the label counts, not only the first; for ["a","b"] each "b" in
        // every nested list of every "a" is collected.
        if (prop.getLabel().equals(identifier[0])) {
          if (identifier.length == 1) {
            result.add(prop);
          } else {
            if (prop.getProperties() != null) {
              result.addAll(getByIdentifierInPropertyLists(prop.getProperties(),
                  Arrays.copyOfRange(identifier, 1, identifier.length)));
            }
          }
        }
      }
    }
    return result;
  }

  private List<Property> getByIdentifierInPropertyLists(List<PropertyList> propertyLists,
      String[] identifier) {
    // Null slots padded by an indexed set are skipped.
    return propertyLists.stream().filter(pl -> pl != null)
        .flatMap(pl -> getByIdentifierInProperties(pl.getProperties(), identifier).stream())
        .toList();
  }

  /**
   * Gives the MissingProperty singleton rather than null when nothing matches.
   */
  public Property get(String property) {
    String[] path = property.split("\\.");
    return get(path);
  }

  public Property get(String[] path) {
    if (properties != null) {
      for (Property prop : properties) {
        // A segment may carry an index. For example, "a[1].b" descends into nested list 1 of "a"
        // and resolves "b" there. A last segment "a[1]" names a value slot, as in set, and gives
        // "a".
        IndexedField idxF = new IndexedField(path[0]);
        // Only the first property with the matching label is followed.
        if (prop.getLabel().equals(idxF.getFieldname())) {
          if (idxF.hasIndex() && path.length > 1) {
            // An absent or padded nested list holds nothing, so the path misses.
            if (prop.getProperties() == null || prop.getProperties().size() <= idxF.getIndex()
                || prop.getProperty(idxF.getIndex()) == null) {
              return MissingProperty.getInstance();
            }
            return prop.getProperty(idxF.getIndex())
                .get(Arrays.copyOfRange(path, 1, path.length));
          } else {
            return prop;
          }
        }
      }
    }
    return MissingProperty.getInstance();
  }

  public void set(String property, boolean value) {
    set(property, new BooleanPropertyValue(value));
  }

  public void set(String property, int value) {
    set(property, new IntegerPropertyValue(value));
  }

  public void set(String property, String value) {
    set(property, new TextPropertyValue(value));
  }

  public void set(String property, String value, boolean append) {
    set(property, new TextPropertyValue(value), append);
  }

  public void set(String property, double value) {
    set(property, new DoublePropertyValue(value));
  }

  /**
   * Splits on every dot while bracket indexes stay in their segment, so "a[1].b" becomes ["a[1]",
   * "b"].
   */
  public void set(String property, PropertyValue value) {
    String[] path = property.split("\\.");
    set(path, value);
  }

  public void set(String property, PropertyValue value, boolean append) {
    String[] path = property.split("\\.");
    set(path, value, append);
  }

  public void set(String property, List<PropertyList> pl, boolean append) {
    String[] path = property.split("\\.");
    set(path, pl, append);
  }

  public void set(String[] path, List<PropertyList> pl, boolean append) {
    // Only the field name of the first segment is used; its index and any further segments are not
    // read, so the lists go onto a top-level property.
    IndexedField idxF = new IndexedField(path[0]);
    if (properties != null) {
      for (Property prop : properties) {
        if (prop.getLabel().equals(idxF.getFieldname())) {
          // The given lists are copied into a new ArrayList, so later additions here do not change
          // the caller's list. Without append they replace the existing lists.
          if (prop.getProperties() == null || !append) {
            prop.setProperties(new ArrayList<>(pl));
          } else {
            prop.getProperties().addAll(pl);
          }
          return;
        }
      }
    }
    // No property has the label yet, so one is created with the first definition whose name equals
    // the label, if there is one.
    Property newProp = new PropertyImpl();
    if (getPropertyDefinitions() != null) {
      Optional<PropertyDefinition> pd = getPropertyDefinitions().stream()
          .filter(d -> d.getName().equals(idxF.getFieldname())).findFirst();
      if (pd.isPresent()) {
        newProp.setDefinition(pd.get());
      }
    }
    newProp.setLabel(idxF.getFieldname());
    newProp.setProperties(new ArrayList<>(pl));
    add(newProp);
  }

  public void set(String[] path, PropertyValue value) {
    set(path, value, false);
  }

  public void set(String[] path, PropertyValue value, boolean append) {
    IndexedField idxF = new IndexedField(path[0]);
    if (properties != null) {
      for (Property prop : properties) {
        if (prop.getLabel().equals(idxF.getFieldname())) {
          set(prop, path, value, append);
          return;
        }
      }
    }
    // No property has the label: a new one is created, filled by the private set and only then
    // added.
    Property newProp = new PropertyImpl();
    if (getPropertyDefinitions() != null) {
      Optional<PropertyDefinition> pd = getPropertyDefinitions().stream()
          .filter(d -> d.getName().equals(idxF.getFieldname())).findFirst();
      if (pd.isPresent()) {
        newProp.setDefinition(pd.get());
      }
    }
    newProp.setLabel(idxF.getFieldname());
    set(newProp, path, value, append);
    add(newProp);
  }

  private void set(Property property, String[] path, PropertyValue value, boolean append) {
    IndexedField idxF = new IndexedField(path[0]);
    // A plain last segment sets or appends the value itself; an indexed last segment writes one
    // slot of a value list; a longer path descends into a nested PropertyList.
    if (path.length == 1 && !idxF.hasIndex()) {
      if (append) {
        // append new value to currently existing value (if there is one)
        property.addValue(PropertyDefinitionHelper
            .transformIfRequiredAndPossible(property.getDefinition(), value));
      } else {
        // simply set values
        property.setValue(PropertyDefinitionHelper
            .transformIfRequiredAndPossible(property.getDefinition(), value));
      }
    } else if (path.length == 1) {
      if (append) {
        // The value goes into the slot of the property's value list, which is reused when the
        // current value already is a PropertyValueList. With append that list is added as a value,
        // otherwise it replaces the value.
        property.addValue(getOrCreateValueListWithValue(property, idxF.getIndex(),
            PropertyDefinitionHelper.transformIfRequiredAndPossible(property.getDefinition(), value)));
      } else {
        property.setValue(getOrCreateValueListWithValue(property, idxF.getIndex(),
            PropertyDefinitionHelper.transformIfRequiredAndPossible(property.getDefinition(), value)));
      }
    } else {
      // Without an index, nested list 0 is used, so "a.b" writes into list 0 of "a".
      int idx = idxF.hasIndex() ? idxF.getIndex().intValue() : 0;
      // Makes sure slot idx exists; with one existing list and idx 2 the nested lists become
      // [list0, null, null].
      property.setProperties(createOrMergePropertyLists(property.getProperties(), idx));
      // A padded slot gets a new PropertyList, seeded with the subdefinitions of a hierarchical
      // definition so its own new properties can find theirs.
      if (property.getProperties().get(idx) == null) {
        List<PropertyDefinition> pd = null;
        if (property.getDefinition() != null && property.getDefinition().isHierarchical()) {
          pd = HierarchicalPropertyDefinition.class.cast(property.getDefinition()).getProperties();
        }
        property.getProperties().set(idx, new PropertyList(pd));
      }
      // Each level consumes one segment and recurses with the rest.
      property.getProperty(idx).set(Arrays.copyOfRange(path, 1, path.length), value, append);
    }
  }

  private List<PropertyList> createOrMergePropertyLists(List<PropertyList> source, int index) {
    // A list longer than index + 1 is returned as is. Otherwise a new list of exactly index + 1
    // entries keeps the existing entries and pads with null, also for a null source.
    if (source != null && source.size() > index + 1) {
      return source;
    } else {
      List<PropertyList> target = new ArrayList<>(index + 1);
      for (int i = 0; i <= index; i++) {
        if (source != null && source.size() > i) {
          target.add(source.get(i));
        } else {
          target.add(null);
        }
      }
      return target;
    }
  }

  private PropertyValueList getOrCreateValueListWithValue(Property property, int index,
      PropertyValue value) {
    PropertyValueList valueList;
    // A current value that is not a PropertyValueList is not kept; a new list replaces it.
    if (property.getValue() != null
        && PropertyValueList.class.isAssignableFrom(property.getValue().getClass())) {
      valueList = PropertyValueList.class.cast(property.getValue());
    } else {
      valueList = new PropertyValueList();
    }
    valueList.setValues(mergeValueListsWithValue(valueList.getValues(), index, value));
    return valueList;
  }

  private List<PropertyValue> mergeValueListsWithValue(List<PropertyValue> source, int index,
      PropertyValue value) {
    // For example, source [x, y] and index 3 give a new list [x, y, null, value], while source [x,
    // y, z] and index 1 are changed in place to [x, value, z].
    if (source != null && source.size() > index + 1) {
      source.set(index, value);
      return source;
    } else {
      List<PropertyValue> target = new ArrayList<>(index + 1);
      for (int i = 0; i <= index; i++) {
        if (i == index) {
          target.add(value);
        } else if (source != null && source.size() > i) {
          target.add(source.get(i));
        } else {
          target.add(null);
        }
      }
      return target;
    }
  }

  public void addAll(Collection<? extends Property> properties) {
    // Creates the list on first use, so adding works after either constructor.
    ensurePropertiesInitialized();
    this.properties.addAll(properties);
  }

  public void add(Property property) {
    ensurePropertiesInitialized();
    properties.add(property);
  }

  /**
   * Wraps the single property so it goes through the same recursive walk.
   */
  public void remove(Property removeProperty) {
    List<Property> removeProperties = new ArrayList<Property>(1);
    removeProperties.add(removeProperty);
    removeAll(properties, removeProperties);
  }

  public void removeAll(List<Property> removeProperties) {
    removeAll(properties, removeProperties);
  }

  private void removeAll(List<Property> searchProperties, List<Property> removeProperties) {
    // Null lists, such as those of nested lists never filled, are skipped.
    if (searchProperties == null) {
      return;
    }
    // contains compares by equals, so equal properties are removed, not only the same instance.
    // The matches are collected first so the list is not changed while it is being streamed.
    searchProperties
        .removeAll(searchProperties.stream().filter(removeProperties::contains).toList());
    for (Property searchProperty : searchProperties) {
      if (searchProperty.getProperties() != null) {
        for (PropertyList searchPropertyList : searchProperty.getProperties()) {
          if (searchPropertyList != null) {
            // Recurses before pruning, so removals deeper down can leave lists empty that are then
            // dropped here.
            removeAll(searchPropertyList.getProperties(), removeProperties);
          }
        }
        // Nested lists left without properties, and null slots padded by an indexed set, are
        // dropped from their parent.
        List<PropertyList> pls = new ArrayList<>(searchProperty.getProperties());
        List<PropertyList> emptyPls = searchProperty.getProperties().stream()
            .filter(pl -> pl == null || pl.getProperties() == null || pl.getProperties().isEmpty())
            .toList();
        pls.removeAll(emptyPls);
        searchProperty.setProperties(pls);
      }
    }
    // Last, properties reporting isEmpty are removed; this runs after pruning, so it sees their
    // pruned nested lists.
    searchProperties.removeAll(searchProperties.stream().filter(p -> p.isEmpty()).toList());
  }

  private void ensurePropertiesInitialized() {
    if (properties == null) {
      properties = new ArrayList<>();
    }
  }

  @ToString
  @EqualsAndHashCode
  private class IndexedField {
    /**
     * Group 1 is the field name, group 3 the bracketed index and group 5 the text after "#";
     * "a[2]#x" gives fieldname a, index 2 and selector x.
     */
    private static final Pattern INDEXED_FIELD_PATTERN =
        Pattern.compile("([^#\\[]+)(\\[([^\\]]+)\\])?(\\#([^\\[]+))?");
    @Getter
    @Setter
    private String fieldname = null;
    @Getter
    @Setter
    private Integer index = null;
    @Getter
    @Setter
    private String subpropSelector = null;

    public IndexedField(String name) {
      Matcher matcher = INDEXED_FIELD_PATTERN.matcher(name);
      // find is used, so the first fitting part of the segment is enough; if nothing fits, all
      // three fields stay null.
      if (matcher.find()) {
        if (matcher.groupCount() > 0) {
          fieldname = matcher.group(1);
        }
        if (matcher.groupCount() > 2) {
          // An index that is not a decimal int, as in "a[x]", makes parseInt throw
          // NumberFormatException.
          index = matcher.group(3) == null ? null : Integer.parseInt(matcher.group(3));
        }
        if (matcher.groupCount() > 4) {
          subpropSelector = matcher.group(5);
        }
      }
    }

    public boolean hasIndex() {
      return index != null;
    }
  }

  /**
   * Leaves both lists null; properties is created on first add.
   */
  public PropertyList() {}
}
