/*
 * Holds one Double property value, optionally with a language; the constructors take a primitive,
 * which is boxed when stored.
 */
package de.sysaria.minf.registry.model;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class DoublePropertyValue extends BasePropertyValue<Double> {

	private static final long serialVersionUID = 1278591226701254944L;

	public DoublePropertyValue(double value) {
		this.setValue(value);
	}

	public DoublePropertyValue(double value, String lang) {
		this.setValue(value);
		this.setLang(lang);
	}
}
