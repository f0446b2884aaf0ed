/*
 * Merges entity or vocabulary objects with their definitions. Each definition is looked up once
 * per class, definition name and version, and reused for later objects with the same key. Entities
 * take the definition of their exact version, falling back to the current one by name; other
 * objects take the current vocabulary definition. The single-object method looks up only the
 * entity definition by name and version.
 */
package de.sysaria.minf.registry.view.helper;

import de.sysaria.minf.registry.model.BaseDefinedObject;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.VocabularyDefinitionService;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PropertyDefinitionHelperService {

	@Autowired
	private EntityDefinitionService entityDefService;

	@Autowired
	private VocabularyDefinitionService vocabularyDefService;

	public void mergeWithDefinition(Collection<? extends BaseDefinedObject> objects, boolean removeUnknown) {
		Map<String, BaseDefinition> definitionMap = new HashMap<>();
		for (BaseDefinedObject o : objects) {
			// Because the key starts with the simple class name, an entity and a vocabulary object
			// with the same definition name and version get separate lookups.
			if (definitionMap.containsKey(getMapKey(o))) {
				PropertyDefinitionHelper.mergeWithDefinition(o, definitionMap.get(getMapKey(o)), removeUnknown);
			} else {
				BaseDefinition def;
				if (Entity.class.isAssignableFrom(o.getClass())) {
					def = entityDefService.findByNameAndVersion(o.getDefinitionName(), o.getDefinitionVersion());
					if (def == null) {
						def = entityDefService.findCurrentByName(o.getDefinitionName());
					}
				} else {
					def = vocabularyDefService.findCurrentByName(o.getDefinitionName());
				}
				// A null definition is stored as well, so later objects with that key are merged
				// against null without a new lookup.
				definitionMap.put(getMapKey(o), def);
				PropertyDefinitionHelper.mergeWithDefinition(o, def, removeUnknown);
			}
		}
	}

	public void mergeWithDefinition(BaseDefinedObject object, boolean removeUnknown) {
		EntityDefinition ed = entityDefService.findByNameAndVersion(object.getDefinitionName(),
				object.getDefinitionVersion());
		PropertyDefinitionHelper.mergeWithDefinition(object, ed, removeUnknown);
	}

	private String getMapKey(BaseDefinedObject o) {
		return o.getClass().getSimpleName() + "." + o.getDefinitionName() + "." + o.getDefinitionVersion();
	}
}
