/*
 * Holds a property value whose payload is a string, optionally tagged with a language and a
 * reference through the inherited setters. It reads the text as a boolean and checks whether the
 * text is an entity ID by matching it against the registry's UUID pattern.
 */
package de.sysaria.minf.registry.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.sysaria.minf.registry.RegistryConstants;

import org.springframework.data.annotation.Transient;

import lombok.AccessLevel;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@EqualsAndHashCode(callSuper = true)
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@NoArgsConstructor
public class TextPropertyValue extends BasePropertyValue<String> {

	private static final long serialVersionUID = -137603852642783701L;

	@Transient
	@JsonIgnore
	boolean preventResolution;

	public TextPropertyValue(String value) {
		this.setValue(value);
	}

	public TextPropertyValue(String value, String lang) {
		this.setValue(value);
		this.setLang(lang);
	}

	public TextPropertyValue(String value, String lang, String reference) {
		this.setValue(value);
		this.setLang(lang);
		this.setReference(reference);
	}

	@Override
	public boolean asBoolean() {
		// Only the text "true", in any letter case, gives true; "yes" or "1" give false.
		return this.getValue().equalsIgnoreCase("true");
	}

	@Override
	public boolean isValidEntityId() {
		// The null check comes first because a Matcher cannot take null; matches() requires the
		// whole text to fit the pattern, not just a part of it.
		return getValue() != null && RegistryConstants.UUID_PATTERN.matcher(getValue()).matches();
	}

}
