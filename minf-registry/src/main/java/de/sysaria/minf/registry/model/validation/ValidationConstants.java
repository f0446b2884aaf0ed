package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.core.ViolationMessage;

/**
 * Names of the configurable validation methods and the registry's own violation messages.
 */
public class ValidationConstants {

	private ValidationConstants() {
	}

	/**
	 * Matched case-insensitively against the method part of a "valid" or "multiple" entry, e.g.
	 * "lessThanOrEqual(255)".
	 */
	public static enum ValidationMethods {
		NOTNULL(false), NOTBLANK(false), URL(false), ISTRUE(false), ISFALSE(false), GREATERTHAN(true),
		GREATERTHANOREQUAL(true), LESSTHAN(true), LESSTHANOREQUAL(true), MIN(true), MAX(true), FIXED(true);

		private final boolean numArgRequired;

		ValidationMethods(boolean numArgRequired) {
			this.numArgRequired = numArgRequired;
		}

		public boolean getNumArgRequired() {
			return numArgRequired;
		}
	}

	/**
	 * key() names the check, e.g. "checkClass:IntegerPropertyValue" for a value that must be an
	 * IntegerPropertyValue.
	 */
	public static enum CustomViolationMessages implements ViolationMessage {
		INTEGER_VALUE("checkClass:IntegerPropertyValue", "value.type.int", "\"{0}\" must be an integer"),
		DOUBLE_VALUE("checkClass:DoublePropertyValue", "value.type.float", "\"{0}\" must be a number"),
		BOOLEAN_VALUE("checkClass:BooleanPropertyValue", "value.type.boolean", "\"{0}\" must be true or false");

		private final String key;

		private final String messageKey;

		private final String defaultMessageFormat;

		CustomViolationMessages(String key, String messageKey, String defaultMessageFormat) {
			this.key = key;
			this.messageKey = messageKey;
			this.defaultMessageFormat = defaultMessageFormat;
		}

		public String key() {
			return key;
		}

		@Override
		public String messageKey() {
			return messageKey;
		}

		@Override
		public String defaultMessageFormat() {
			return defaultMessageFormat;
		}
	}
}
