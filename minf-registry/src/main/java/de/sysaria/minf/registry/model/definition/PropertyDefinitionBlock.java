package de.sysaria.minf.registry.model.definition;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * A named group of property definitions; a definition's top-level properties form an unnamed
 * one.
 */
@Data
public class PropertyDefinitionBlock implements Serializable {

	private static final long serialVersionUID = -430568710244021412L;

	private String name;

	private String identifier;

	private String messageCode;

	private List<PropertyDefinition> properties;

	/**
	 * Without an explicit code, as for property definitions: "~" and the identifier.
	 */
	public String getMessageCode() {
		return this.messageCode != null ? this.messageCode : "~" + this.identifier;
	}
}
