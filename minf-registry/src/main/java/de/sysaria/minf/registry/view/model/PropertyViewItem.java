/*
 * Contract for view wrappers of a property. It reports the property's kind and carries mutable
 * readonly, composite and layers-only flags. It exposes values as a list and holds nested view
 * items keyed by string.
 */
package de.sysaria.minf.registry.view.model;

import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.util.List;
import java.util.Map;

public interface PropertyViewItem {

    boolean isSimple();

    boolean isVocabulary();

    boolean isHierarchical();

    boolean isReadonly();

    void setReadonly(final boolean readonly);

    boolean isComposite();

    void setComposite(final boolean composite);

    boolean isLayersOnly();

    void setLayersOnly(final boolean layersOnly);

    PropertyDefinition getDefinition();

    List<PropertyValue> valuesAsList();

    List<PropertyValue> valuesAsList(boolean includeEmptyPlaceholder);

    boolean allowsMultiplicity();

    /**
     * BasePropertyViewItem answers this with the same result as allowsMultiplicity().
     */
    boolean isValueList();

    Map<String, PropertyViewItem> getLayeredViewItems();

    void setLayeredViewItems(final Map<String, PropertyViewItem> layeredViewItems);

}// end interface
