package de.sysaria.minf.registry.model.vocabulary;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The value of a vocabulary entry in one language.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValueVariant implements Serializable {

	private static final long serialVersionUID = 687231673473666974L;

	private String lang;

	private String value;
}
