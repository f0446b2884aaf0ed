/*
 * Extends the plain property model with a stored list of selected layer ids and a transient map
 * from layer id to the property that layer supplies. isComposite reports true unconditionally
 * here. toRegularProperty copies five fields into a fresh PropertyImpl and drops the layer data.
 * getLayersForPropertyValue reads only the transient map, so it finds layers only after that map
 * has been filled in.
 */
package de.sysaria.minf.registry.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Transient;

@EqualsAndHashCode(callSuper = false)
@Data
public class CompositePropertyImpl extends PropertyImpl {

	private static final long serialVersionUID = -8393661481293626596L;

	/**
	 * Spring Data does not write this flag or the map below, and Jackson also leaves the map out
	 * of JSON.
	 */
	@Transient
	private boolean layersOnly;

	@Transient
	@JsonIgnore
	private Map<String, Property> layeredPropertyMap;

	/**
	 * Layers selected for this property; stored, unlike the fields above.
	 */
	private List<String> propertyLayerEntityIds;

	/**
	 * True when a layer selection is stored.
	 */
	public boolean hasLayeredData() {
		return propertyLayerEntityIds != null && !propertyLayerEntityIds.isEmpty();
	}

	public Property toRegularProperty() {
		return toRegularProperty(this);
	}

	/**
	 * A plain PropertyImpl with the label, definition, value, nested lists and key order of the
	 * given property.
	 */
	public static Property toRegularProperty(Property p) {
		PropertyImpl regular = new PropertyImpl();
		regular.setLabel(p.getLabel());
		regular.setDefinition(p.getDefinition());
		regular.setValue(p.getValue());
		regular.setProperties(p.getProperties());
		regular.setPropertyKeyOrder(p.getPropertyKeyOrder());
		return regular;
	}

	@Override
	public boolean isComposite() {
		return true;
	}

	/**
	 * Returns the key of each layer whose property holds some value with text equal to
	 * value.toString(). For example, with value 5, layer A holding texts 5 and 7, and layer B
	 * holding 8, the result is [A]. A null value or an unset map gives a new empty list.
	 */
	public List<String> getLayersForPropertyValue(Object value) {
		if (value != null && layeredPropertyMap != null) {
			List<String> layerIds = new ArrayList<>();
			for (Map.Entry<String, Property> propertyLayerEntry : layeredPropertyMap.entrySet()) {
				if (propertyLayerEntry.getValue().valuesAsList().stream().anyMatch(v -> {
					return v.asText().equals(value.toString());
				})) {
					layerIds.add(propertyLayerEntry.getKey());
				}
			}
			return layerIds;
		} else {
			return new ArrayList<>(0);
		}
	}

}
