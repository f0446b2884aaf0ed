/*
 * Holds a tree of labelled properties addressed by dot-separated paths, where a segment such as
 * "addr[1]" picks slot 1 of a property's nested lists or value list. get(String) returns the first
 * match or MissingProperty, while get(PropertyDefinition) collects every match. set creates
 * missing properties, pads nested and value lists with null slots, and attaches definitions from
 * propertyDefinitions so PropertyDefinitionHelper can transform values. IndexedField parses each
 * segment for get(String[]) and set.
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

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PropertyList implements Serializable {

    private static final long serialVersionUID = -6867411678627272950L;


    /**
     * set(String[], ...) matches these definitions by name to attach one to each property it
     * creates at this level; the field is transient for Spring Data, so a list read back from the
     * store has none unless assigned.
     */
    public PropertyList(List<PropertyDefinition> propertyDefinitions) {
        this.propertyDefinitions = propertyDefinitions;
    }

    /**
     * Property definitions
     */
    @Transient
    private List<PropertyDefinition> propertyDefinitions;

    /**
     * Property value objects
     */
    private List<Property> properties;

    /**
     * Drops the first dot segment of the identifier and resolves the rest by label:
     * "entity.addr.city" becomes ["addr", "city"], returning every "city" under every "addr".
     */
    public List<Property> get(PropertyDefinition propertyDefinition) {
        String[] pathWithEntity = propertyDefinition.getIdentifier().split("\\.");
        String[] getPath = Arrays.copyOfRange(pathWithEntity, 1, pathWithEntity.length);
        return getByIdentifier(getPath);
    }

    public List<Property> getByIdentifier(String[] identifier) {
        return this.getByIdentifierInProperties(this.getProperties(), identifier);
    }

    /**
     * Unlike get(String), every property whose label equals the segment counts; the last segment
     * adds the property itself, earlier ones search all of its nested lists, and a null list gives
     * an empty result. Labels are compared literally, so index notation is not parsed here.
     */
    private List<Property> getByIdentifierInProperties(List<Property> properties, String[] identifier) {
        List<Property> result = new ArrayList<>();

        if (properties != null) {
            for (Property prop : properties) {
                if (prop.getLabel().equals(identifier[0])) {
                    if (identifier.length == 1) {
                        result.add(prop);
                    } else if (prop.getProperties() != null) {
                        result.addAll(this.getByIdentifierInPropertyLists(prop.getProperties(), Arrays.copyOfRange(identifier, 1, identifier.length)));
                    }
                }
            }
        }

        return result;
    }

    private List<Property> getByIdentifierInPropertyLists(List<PropertyList> propertyLists, String[] identifier) {
        // The result is unmodifiable. Slots padded by set are null and hold nothing.
        return propertyLists.stream().filter(pl -> pl != null).flatMap(pl -> this.getByIdentifierInProperties(pl.getProperties(), identifier).stream()).toList();
    }

    /**
     * Only the first matching label counts, and no match yields MissingProperty, not null.
     * "a[1].b" descends into nested list 1 before resolving "b"; an absent or null slot misses.
     * A last segment "a[1]" names a value slot, as in set, and gives "a".
     */
    public Property get(String property) {
        String[] path = property.split("\\.");
        return this.get(path);
    }

    /**
     * Each property is checked against a freshly parsed first segment; an index followed by more
     * segments recurses into that nested list with the shortened path, so "a[0].b[2].c" resolves
     * three levels.
     */
    public Property get(String[] path) {
        if (this.properties != null) {
            for (Property prop : this.properties) {
                final IndexedField idxF = new IndexedField(path[0]);
                if (prop.getLabel().equals(idxF.getFieldname())) {
                    if (idxF.hasIndex() && path.length > 1) {
                        // Size and null are checked before descending, so a short or null-padded
                        // nested list yields MissingProperty.
                        if (prop.getProperties() == null || prop.getProperties().size() <= idxF.getIndex()
                                || prop.getProperty(idxF.getIndex()) == null) {
                            return MissingProperty.getInstance();
                        }
                        return prop.getProperty(idxF.getIndex()).get(Arrays.copyOfRange(path, 1, path.length));
                    } else {
                        return prop;
                    }
                }
            }
        }

        return MissingProperty.getInstance();
    }

    public void set(String property, boolean value) {
        this.set(property, new BooleanPropertyValue(value));
    }

    public void set(String property, int value) {
        this.set(property, new IntegerPropertyValue(value));
    }

    public void set(String property, String value) {
        this.set(property, new TextPropertyValue(value));
    }

    public void set(String property, double value) {
        this.set(property, new DoublePropertyValue(value));
    }

    //when property is set as "some.value[1].test" -> will automatically create values if needed
    public void set(String property, PropertyValue value) {
        String[] path = property.split("\\.");
        this.set(path, value);
    }

    /**
     * Only the first property whose label equals the field name, with any index stripped, is
     * updated; otherwise a PropertyImpl is built and appended. Example: set("addr[1].city", "X")
     * on an empty list creates "addr", pads its nested lists to [null, new list] and sets "city"
     * in slot 1.
     */
    public void set(String[] path, PropertyValue value) {
        IndexedField idxF = new IndexedField(path[0]);

        if (this.properties != null) {
            for (Property prop : this.properties) {
                if (prop.getLabel().equals(idxF.getFieldname())) {
                    this.set(prop, path, value);
                    return;
                }
            }
        }

        //property did not exist create it
        Property newProp = new PropertyImpl();

        // The first definition whose name equals the field name is used; with no definitions or no
        // match the new property keeps none.
        if (this.getPropertyDefinitions() != null) {
            Optional<PropertyDefinition> pd = this.getPropertyDefinitions().stream().filter(d -> d.getName().equals(idxF.getFieldname())).findFirst();
            if (pd.isPresent()) {
                newProp.setDefinition(pd.get());
            }
        }

        newProp.setLabel(idxF.getFieldname());
        // Filling before appending means an exception while setting, such as a non-numeric index
        // in a deeper segment, leaves this list without a half-built entry.
        this.set(newProp, path, value);
        this.add(newProp);
    }

    /**
     * The first segment decides: a plain last segment replaces the value, an indexed last segment
     * writes one slot of a PropertyValueList, and any other segment descends into nested list idx,
     * 0 when no index is given, so "a.b" writes under a[0].
     */
    private void set(Property property, String[] path, PropertyValue value) {
        IndexedField idxF = new IndexedField(path[0]);

        if (path.length == 1 && !idxF.hasIndex()) {
            property.setValue(PropertyDefinitionHelper.transformIfRequiredAndPossible(property.getDefinition(), value)); //set on propertyvalue
        } else if (path.length == 1) {
            property.setValue(this.getOrCreateValueListWithValue(property, idxF.getIndex(),
                                                                 PropertyDefinitionHelper.transformIfRequiredAndPossible(property.getDefinition(), value)));
        } else {
            //go a level deeper
            int idx = idxF.hasIndex() ? idxF.getIndex() : 0;
            // Reassigned because createOrMergePropertyLists may return a new padded list;
            // afterwards slot idx exists but may be null.
            property.setProperties(this.createOrMergePropertyLists(property.getProperties(), idx));

            // A null slot gets a new PropertyList, carrying the child definitions of a
            // hierarchical definition so deeper set calls can attach them to new properties.
            if (property.getProperties().get(idx) == null) {
                List<PropertyDefinition> pd = null;
                if (property.getDefinition() != null && property.getDefinition().isHierarchical()) {
                    pd = HierarchicalPropertyDefinition.class.cast(property.getDefinition()).getProperties();
                }
                property.getProperties().set(idx, new PropertyList(pd));
            }
            property.getProperty(idx).set(Arrays.copyOfRange(path, 1, path.length), value);
        }
    }

    /**
     * Source is reused only when it has more than index + 1 entries; otherwise it is copied into a
     * new list of exactly index + 1 slots, null-padded. Example: size 1, index 2 gives [s0, null,
     * null]; size 3, index 2 also yields a copy.
     */
    private List<PropertyList> createOrMergePropertyLists(List<PropertyList> source, int index) {
        if (source != null && source.size() > index + 1) { return source; }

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

    /**
     * A current value that is null or not a PropertyValueList is replaced by a new list, so
     * writing "tags[0]" over a scalar value drops that value.
     */
    private PropertyValueList getOrCreateValueListWithValue(Property property, int index, PropertyValue value) {
        PropertyValueList valueList;

        if (property.getValue() == null || !PropertyValueList.class.isAssignableFrom(property.getValue().getClass())) {
            valueList = new PropertyValueList();
        } else {
            valueList = PropertyValueList.class.cast(property.getValue());
        }

        valueList.setValues(this.mergeValueListsWithValue(valueList.getValues(), index, value));
        return valueList;
    }

    /**
     * Same size rule as createOrMergePropertyLists: more than index + 1 entries are updated in
     * place; otherwise a new list keeps earlier entries, pads with nulls and puts the value at
     * index. Example: [a] with index 2 gives [a, null, v].
     */
    private List<PropertyValue> mergeValueListsWithValue(List<PropertyValue> source, int index, PropertyValue value) {
        if (source != null && source.size() > index + 1) {
            source.set(index, value);
            return source;
        }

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

    @Data
    private class IndexedField {
        /**
         * Group 1 is the name up to '[' or '#', group 3 the bracket content and group 5 the text
         * after '#', so "value[2]#lang" gives name "value", index 2 and selector "lang".
         */
        private static final Pattern INDEXED_FIELD_PATTERN = Pattern.compile("([^#\\[]+)(\\[([^\\]]+)\\])?(\\#([^\\[]+))?");

        private String  fieldname      = null;
        private Integer index          = null;
        private String  subpropSelector = null;

        public IndexedField(String name) {
            Matcher matcher = INDEXED_FIELD_PATTERN.matcher(name);

            // find() takes the first match anywhere; an empty segment or one made only of '[' and
            // '#' leaves all fields null. The pattern always has five groups, and non-integer
            // bracket text makes Integer.parseInt throw NumberFormatException.
            if (matcher.find()) {
                if (matcher.groupCount() > 0)
                    fieldname = matcher.group(1);
                if (matcher.groupCount() > 2)
                    index = matcher.group(3) == null ? null : Integer.parseInt(matcher.group(3));
                if (matcher.groupCount() > 4)
                    subpropSelector = matcher.group(5);
            }
        }

        public boolean hasIndex() {
            return index != null;
        }
    }

    public void addAll(Collection<? extends Property> properties) {
        this.ensurePropertiesInitialized();
        this.properties.addAll(properties);
    }

    /**
     * properties stays null until the first add or assignment, so both add methods create the
     * backing list on demand.
     */
    public void add(Property property) {
        this.ensurePropertiesInitialized();
        this.properties.add(property);
    }

    private void ensurePropertiesInitialized() {
        if (this.properties == null) {
            this.properties = new ArrayList<>();
        }
    }
}
