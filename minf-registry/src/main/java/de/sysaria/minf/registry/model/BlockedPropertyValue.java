/*
 * Wraps a single string as a property value. The string is returned unchanged as its text, and the
 * value appears in a list as itself alone.
 */
package de.sysaria.minf.registry.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class BlockedPropertyValue implements PropertyValue {

	private static final long serialVersionUID = -308665451667194893L;

	private String blockedValue;

	@Override
	public String asText() {
		return blockedValue;
	}

	@Override
	public List<PropertyValue> valuesAsList() {
		// A null string counts as no value, so callers iterating the list see nothing rather than
		// a null text.
		if (blockedValue == null) {
			return new ArrayList<>(0);
		} else {
			List<PropertyValue> list = new ArrayList<>(1);
			list.add(this);
			return list;
		}
	}

}
