/*
 * A property that always reports itself as composite and can look up which layers hold a given
 * value through a map from layer key to that layer's own property.
 */
package de.sysaria.minf.registry.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.data.annotation.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * With callSuper set to false, equality and hash code compare only the fields declared here and
 * ignore those inherited from PropertyImpl.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class CompositePropertyImpl extends PropertyImpl {

    private static final long serialVersionUID = -8393661481293626596L;

    @Override
    public boolean isComposite() {
        return true;
    }

    @Transient
    private boolean layersOnly;

    /**
     * Spring Data does not persist this map, and Jackson leaves it out of JSON, so it must be
     * rebuilt after loading.
     */
    @Transient
    @JsonIgnore
    private Map<String, Property> layeredPropertyMap;

    private String preferredLayerEntityId;

    public List<String> getLayersForPropertyValue(Object value) {
        // A null value or an unset map gives an empty list, not null.
        if (value == null || layeredPropertyMap == null) {
            return new ArrayList<>(0);
        }

        List<String> layerIds = new ArrayList<>();
        for (Entry<String, Property> propertyLayerEntry : layeredPropertyMap.entrySet()) {
            // Values are compared as text, value.toString() against each entry's asText(), so an
            // Integer 5 matches a stored "5".
            if (propertyLayerEntry.getValue().valuesAsList().stream().anyMatch(v -> v.asText().equals(value.toString()))) {
                layerIds.add(propertyLayerEntry.getKey());
            }
        }

        return layerIds;
    }

}
