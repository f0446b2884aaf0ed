package de.sysaria.minf.registry.model.id;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Key of a ValueMapping: a value as it appears in one import source.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueMappingId implements Serializable {

	private static final long serialVersionUID = -4168234247773367784L;

	private String sourceEntityId;

	private String value;
}
