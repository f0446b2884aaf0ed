package de.sysaria.minf.registry.model.entity;

import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupException;

import java.util.List;

/**
 * Service that enables autoqueries, i.e. queries for properties of other entries
 * based on a starting value
 */
public interface AutoqueryEntityLookupService {
	
	/**
	 * Resolves one entry by name within the given app key. Lookup failures are reported through
	 * VocabularyLookupException.
	 */
	VocabularyEntry resolve(String appKey, String name) throws VocabularyLookupException;
	
	/** lightweight check, testing if an autoquery is needed for the given app */
	boolean entityDefinitionAvailable(String appKey) throws VocabularyLookupException;
	
	/** verifies if the given id can be resolved with the service used */
	boolean canResolveId(String appKey, String id) throws VocabularyLookupException;
	
	/** if id can be resolved, use query parameter to search for appKey compatible entities  */
	List<VocabularyEntry> search(String appKey, String query) throws VocabularyLookupException;

}
