/*
 * A property definition with one simple type; equality includes inherited fields.
 */
package de.sysaria.minf.registry.model.definition;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SimplePropertyDefinition extends PropertyDefinition {

	private static final long serialVersionUID = -1685234539608779814L;

	public static enum SIMPLE_TYPES {
		TEXT, LONGTEXT, DATE, INT, FLOAT, BOOLEAN
	}

	/**
	 * PropertyDefinitionHelper converts values to BOOLEAN, FLOAT or INT by this type.
	 */
	private SIMPLE_TYPES type;
}
