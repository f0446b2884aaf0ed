package de.sysaria.minf.registry.model.serialization.base;

/**
 * Checked error from property conversion. BaseDefinitionDeserializer rethrows it wrapped in an
 * IOException.
 */
public class SerializationError extends Exception {

	private static final long serialVersionUID = -7439488235903139868L;

	public SerializationError(String message) {
		super(message);
	}

}
