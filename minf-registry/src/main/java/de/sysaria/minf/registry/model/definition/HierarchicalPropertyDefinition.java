package de.sysaria.minf.registry.model.definition;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A property made of nested properties.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class HierarchicalPropertyDefinition extends PropertyDefinition {

	private static final long serialVersionUID = -3964492101735814343L;

	private List<PropertyDefinition> properties;

	/**
	 * The first 5 nested properties, as BaseDefinition pads its preview; never null.
	 */
	public List<PropertyDefinition> getPreviewProperties() {
		return properties == null ? new ArrayList<>(0) : properties.stream().limit(5).toList();
	}
}
