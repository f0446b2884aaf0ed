package de.sysaria.minf.registry.model.loaders;

import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;

/**
 * Interface for loading vocabulary definitions by name.
 *
 */
public interface VocabularyDefinitionLoader {

	/**
	 * Finds the current version of a vocabulary definition by name.
	 *
	 * @param identifier
	 *            the vocabulary name
	 * @return the VocabularyDefinition
	 */
	VocabularyDefinition findCurrentByName(String identifier);

}
