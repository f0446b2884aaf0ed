/*
 * Declares import operations: deleting an import by id or object, storing a batch of entities
 * under a new import, and running an import asynchronously.
 */
package de.sysaria.minf.registry.importer;

import de.sysaria.minf.registry.model.Import;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;

import java.util.List;

public interface ImportService {
	public long deleteImport(String uniqueId);
	public long deleteImport(Import i);
	public Import importEntities(List<Entity> entities, List<Boolean> isDraft, EntityDefinition ed, boolean readonly, String templateId);
	public void importAsync(ImportRunner ir);
}
