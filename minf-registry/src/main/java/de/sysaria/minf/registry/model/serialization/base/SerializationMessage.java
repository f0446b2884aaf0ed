package de.sysaria.minf.registry.model.serialization.base;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A message recorded while reading a definition; the definition keeps it in its messages.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SerializationMessage implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(SerializationMessage.class);

	private static final long serialVersionUID = 2943845801849595164L;

	public static enum MESSAGE_TYPES {
		NOTICE, ERROR
	}

	private MESSAGE_TYPES type;

	private String message;

	/**
	 * Logs the formatted message and returns it for recording; reading goes on either way.
	 */
	public static SerializationMessage handleMessage(MESSAGE_TYPES type, String format, Object... args) {
		String message = String.format(format, args);
		if (type == MESSAGE_TYPES.ERROR) {
			log.error(message);
		} else {
			log.info(message);
		}
		return new SerializationMessage(type, message);
	}
}
