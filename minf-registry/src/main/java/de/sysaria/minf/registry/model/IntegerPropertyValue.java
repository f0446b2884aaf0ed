/*
 * Holds one Integer property value, optionally with a language; the constructors take a primitive,
 * which is boxed when stored.
 */
package de.sysaria.minf.registry.model;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class IntegerPropertyValue extends BasePropertyValue<Integer> {

	private static final long serialVersionUID = 2534218967153583779L;

	public IntegerPropertyValue(int value) {
		this.setValue(value);
	}

	public IntegerPropertyValue(int value, String lang) {
		this.setValue(value);
		this.setLang(lang);
	}
}
