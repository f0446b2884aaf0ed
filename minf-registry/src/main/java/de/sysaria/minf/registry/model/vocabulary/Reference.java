package de.sysaria.minf.registry.model.vocabulary;

import java.io.Serializable;

import lombok.Data;

/**
 * An identifier of a vocabulary entry in another namespace.
 */
@Data
public class Reference implements Serializable {

	private static final long serialVersionUID = 1545351809983496559L;

	private String value;

	private String namespace;
}
