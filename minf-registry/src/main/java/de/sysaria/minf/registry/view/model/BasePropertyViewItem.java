/*
 * Wraps a property definition and an optional property so a view can ask what kind of property it
 * shows and read its value. Type questions are answered by the definition. The composite and
 * layers-only answers combine a settable flag with the wrapped property's own state. getValue
 * casts this object to a concrete subclass, and isMultiValue builds on getValue. Subclasses supply
 * valuesAsList().
 */
package de.sysaria.minf.registry.view.model;

import de.sysaria.minf.registry.model.CompositePropertyImpl;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public abstract class BasePropertyViewItem implements PropertyViewItem {

    private final PropertyDefinition definition;

    private final Property property;

    protected boolean readonly;

    protected boolean composite;

    protected boolean layersOnly;

    protected Map<String, PropertyViewItem> layeredViewItems;

    @Override
    public boolean isSimple() {
        return definition.isSimple();
    }

    @Override
    public boolean isVocabulary() {
        return definition.isVocabulary();
    }

    @Override
    public boolean isHierarchical() {
        return definition.isHierarchical();
    }

    /**
     * Requires this object to be a SimplePropertyViewItem when the definition is simple, or a
     * VocabularyPropertyViewItem when it is a vocabulary, or the cast throws ClassCastException.
     * Returns null for other definitions or when there is no property.
     */
    public PropertyValue getValue() {
        if (isSimple()) {
            return this.getPropertyValue(SimplePropertyViewItem.class.cast(this).getProperty());
        } else if (isVocabulary()) {
            return this.getPropertyValue(VocabularyPropertyViewItem.class.cast(this).getProperty());
        }
        return null;
    }

    @Override
    public boolean isComposite() {
        // The flag can only turn the answer on: a composite property reports true even when the
        // flag is false.
        return this.composite || (this.property != null && this.property.isComposite());
    }

    @Override
    public boolean isLayersOnly() {
        // Assumes every property that reports composite is a CompositePropertyImpl, because the
        // cast fails for any other class.
        return this.layersOnly || (this.property != null && this.property.isComposite()
                && CompositePropertyImpl.class.cast(this.property).isLayersOnly());
    }

    public boolean isMultiValue() {
        PropertyValue value = this.getValue();
        // A null value gives false. Any subclass of PropertyValueList also counts as multi-valued.
        return value != null && PropertyValueList.class.isAssignableFrom(value.getClass());
    }

    private PropertyValue getPropertyValue(final Property entity) {
        return entity == null ? null : entity.getValue();
    }

    public String getUrlSafeLabel() {
        // Encodes the definition name as UTF-8 form data, so the name "a b" becomes "a+b".
        return URLEncoder.encode(this.definition.getName(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean allowsMultiplicity() {
        return this.getDefinition().isMultiple() || this.getDefinition().isMultilingual();
    }

    @Override
    public boolean isValueList() {
        return allowsMultiplicity();
    }

    @Override
    public List<PropertyValue> valuesAsList(boolean includeEmptyPlaceholder) {
        // The placeholder flag is ignored here, and the call goes to the subclass's
        // valuesAsList().
        return valuesAsList();
    }

    /**
     * Base constructor for sub classes.
     * 
     * @param definition the definition
     * @param property   the actual property
     */
    public BasePropertyViewItem(final PropertyDefinition definition, final Property property) {
        // These are the only two final fields. The readonly, composite and layers-only flags start
        // false, and layeredViewItems stays null until its setter is called.
        this.definition = definition;
        this.property = property;
    }

}// end class
