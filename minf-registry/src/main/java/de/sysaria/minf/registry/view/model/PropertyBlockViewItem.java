package de.sysaria.minf.registry.view.model;

import java.util.List;

import lombok.Data;

/**
 * A block of property view items, as the definition groups them.
 */
@Data
public class PropertyBlockViewItem {

    private String name;

    private String identifier;

    private String messageCode;

    private List<PropertyViewItem> propertyViewItems;
}
