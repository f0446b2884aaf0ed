/*
 * Checked exception that carries, besides its message, which direction failed and the name and
 * version of the definition involved, all fixed at construction and read through Lombok-generated
 * getters.
 */
package de.sysaria.minf.registry.model.serialization.exception;

import lombok.Getter;

/**
 * An object that cannot be written or read in its definition's terms.
 */
@Getter
public class SerializationException extends Exception {

	private static final long serialVersionUID = -2502406428601088216L;

	public static enum Direction {
		SERIALIZATION, DESERIALIZATION
	}

	private final Direction direction;

	private final String definitionName;

	private final long definitionVersion;

	/**
	 * The message becomes the exception's detail message; no cause is chained.
	 */
	public SerializationException(Direction direction, String definitionName, long definitionVersion, String message) {
		super(message);
		this.direction = direction;
		this.definitionName = definitionName;
		this.definitionVersion = definitionVersion;
	}
}
