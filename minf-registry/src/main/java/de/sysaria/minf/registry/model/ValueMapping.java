/*
 * Links a source entity and a value, both stored in a composite ID, to an assignment string and a
 * flag. The getters below read through that ID, and getUniqueId joins its two parts into one key.
 */
package de.sysaria.minf.registry.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.id.ValueMappingId;

import org.springframework.data.annotation.Id;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class ValueMapping implements Identifiable {

	private static final long serialVersionUID = 6225882164988683868L;

	@Id
	@JsonIgnore
	ValueMappingId valueMappingId;

	String assignment;

	boolean preventResolve;

	public String getSourceEntityId() {
		return getValueMappingId().getSourceEntityId();
	}

	public String getValue() {
		return getValueMappingId().getValue();
	}

	@JsonIgnore
	public String getUniqueId() {
		// For example, source entity "a1" and value "red" give "a1/red".
		return getSourceEntityId() + "/" + getValue();
	}

}
