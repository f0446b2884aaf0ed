package de.sysaria.minf.registry.model.loaders;

import de.sysaria.minf.registry.model.definition.EntityDefinition;

/**
 * Interface for loading entity definitions by name.
 *
 */
public interface EntityDefinitionLoader {

	/**
	 * Finds the current version of an entity definition by name.
	 *
	 * @param identifier
	 *            the entity name
	 * @return the EntityDefinition
	 */
	EntityDefinition findCurrentByName(String identifier);
}
