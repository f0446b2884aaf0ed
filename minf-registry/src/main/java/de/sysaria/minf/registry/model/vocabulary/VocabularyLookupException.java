/*
 * Checked exception for a failed vocabulary lookup, keeping the vocabulary name, the query and the
 * remote flag, all read through Lombok getters.
 */
package de.sysaria.minf.registry.model.vocabulary;

import lombok.Getter;

/**
 * A failed lookup in a vocabulary, local or remote.
 */
@Getter
public class VocabularyLookupException extends Exception {

	private static final long serialVersionUID = 4335867471477901677L;

	private final String vocabulary;

	private final String query;

	private final boolean remote;

	public VocabularyLookupException(String vocabulary, String query, boolean remote, String message) {
		// Delegates with a null cause, so getCause returns null.
		this(vocabulary, query, remote, message, null);
	}

	public VocabularyLookupException(String vocabulary, String query, boolean remote, String message, Throwable cause) {
		super(message, cause);
		this.vocabulary = vocabulary;
		this.query = query;
		this.remote = remote;
	}
}
