/*
 * Holds one Boolean property value, optionally tagged with a language.
 */
package de.sysaria.minf.registry.model;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BooleanPropertyValue extends BasePropertyValue<Boolean> {

	private static final long serialVersionUID = 3097279036712972081L;

	public BooleanPropertyValue(boolean value) {
		this.setValue(value);
	}

	public BooleanPropertyValue(boolean value, String lang) {
		this.setValue(value);
		this.setLang(lang);
	}

	@Override
	public boolean asBoolean() {
		// An unset value reads as false, so asBoolean does not unbox null.
		return getValue() != null && getValue();
	}
}
