/*
 * Holds one vocabulary lookup's outcome; Lombok generates the accessors and an all-fields
 * constructor.
 */
package de.sysaria.minf.registry.view.helper;

@lombok.Data
@lombok.AllArgsConstructor
public class ResolvedVocabularyEntry {
	private String vocabulary;
	private String query;
	private String resolvedKey;
	private int candidateCount;
	private String path;

	private boolean resolutionPrevented;

	/**
	 * Resolved means only that resolvedKey is non-null; candidateCount and resolutionPrevented are
	 * ignored here.
	 */
	public boolean isResolved() {
		return resolvedKey != null;
	}
}
