/*
 * Models a property whose view holds nested groups of items instead of direct values: subitems and
 * previewItems each store a list of item lists, and valuesAsList always returns an empty list.
 */
package de.sysaria.minf.registry.view.model;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
public class HierarchicalPropertyViewItem extends BasePropertyViewItem {

	private List<List<PropertyViewItem>> subitems;
	private List<List<PropertyViewItem>> previewItems;

	public HierarchicalPropertyViewItem(PropertyDefinition definition, Property property) {
		super(definition, property);
	}

	@Override
	public List<PropertyValue> valuesAsList() {
		// A new zero-capacity list on every call, so callers get no flat values from this item.
		return new ArrayList<PropertyValue>(0);
	}

}
