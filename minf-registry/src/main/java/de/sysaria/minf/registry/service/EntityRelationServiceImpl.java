/*
 * Keeps relations between entities consistent in both directions when an entity is saved.
 * getRelatedEntities collects the ids of entities the stored version pointed at and the ids the
 * current version points at. It loads those entities from the caller's map or the repository,
 * replaces read-only targets with editable composites, and then rewrites each target. Each target
 * gets inverted copies of the relations, either as explicit relation properties or as implicit
 * relation entries, and cached snapshots are refreshed on both sides. Per-call maps hold
 * definitions, loaded entities and vocabulary entries. The map of relation containers is consumed
 * as it is processed: the explicit step removes what it handles, and the implicit step takes what
 * is left.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.RelationContainer;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.CachedEntity;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelperService;
import de.sysaria.minf.registry.view.helper.PropertyPreviewHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

@Component
public class EntityRelationServiceImpl implements EntityRelationService {

	private static final Logger log = LoggerFactory.getLogger(EntityRelationServiceImpl.class);

	@Autowired
	private EntityRepository entityRepo;

	@Autowired
	private EntityCompositingService compositingService;

	@Autowired
	private EntityDefinitionService entityDefService;

	@Autowired
	private PropertyDefinitionHelperService propertyDefinitionHelperService;

	@Autowired
	private VocabularyEntryService vocabularyEntryService;

	/**
	 * Returns the related entities, changed in memory only, apart from newly created composites,
	 * which are saved. relatedEntityMap may be null; when given, it is read as a lookup and filled
	 * with every entity loaded or created here.
	 */
	public Collection<Entity> getRelatedEntities(Entity e, Map<String, Entity> relatedEntityMap) {
		List<String> updateEntityIds = new ArrayList<String>();
		Map<String, EntityDefinition> entityDefinitionCache = new HashMap<>();
		// Previous relation entities (before save) must be loaded first!
		updateEntityIds.addAll(loadPreviousRelatedEntityIds(e, entityDefinitionCache));

		// The merge has to come before getRelationProperties, which skips properties that have no
		// definition.
		propertyDefinitionHelperService.mergeWithDefinition(e, false);

		Map<String, List<RelationContainer>> relationProperties = getRelationProperties(e.getProperties());
		// Merges the previous and current ids without duplicates. For example, previous {A,B} and
		// current {B,C} give [A,B,C]. A is then only stripped of its relations back to e, because
		// no container is keyed by it.
		updateEntityIds
				.addAll(relationProperties.keySet().stream().filter(id -> !updateEntityIds.contains(id)).toList());

		if (!updateEntityIds.isEmpty()) {
			Collection<Entity> relatedEntities = loadRelatedEntities(updateEntityIds, entityDefinitionCache,
					relatedEntityMap);
			Collection<Entity> updateEntities = new ArrayList<>();
			for (Entity relatedEntity : relatedEntities) {
				// Import entities keep their targets as loaded; otherwise a read-only target may
				// be replaced by its composite.
				Entity swappedEntity = e.getImportId() != null ? relatedEntity
						: swapRelatedEntity(e, relatedEntity, relationProperties, relatedEntityMap);
				// Two read-only targets can resolve to the same composite id, so each id is kept
				// once.
				if (updateEntities.stream()
						.noneMatch(x -> x.getEntityId().equals(swappedEntity.getEntityId()))) {
					updateEntities.add(swappedEntity);
				}
			}

			propertyDefinitionHelperService.mergeWithDefinition(updateEntities, true);
			// relationProperties might have been overwritten by swapRelatedEntity if
			// multiple relations point to a previously
			// non-editable entity. this time we don't want a swap.
			relationProperties = getRelationProperties(e.getProperties());
			log.info("Updating entities related to persisted entity {} - total related: {}", e.getEntityId(),
					updateEntities.size());
			// Each call removes entries for its entity from relationProperties, so the map is
			// smaller after the loop.
			for (Entity updateEntity : updateEntities) {
				updateRelatedEntity(e, updateEntity, relationProperties);
			}
			return updateEntities;
		}
		return new ArrayList<>();
	}

	/**
	 * The definition cache is built from all current definitions keyed by name; Collectors.toMap
	 * throws IllegalStateException if two share a name. Every latest entity of each definition is
	 * composed from its layers and merged before its relation ids are pushed.
	 */
	public void refreshRelatedEntityCache() {
		Map<String, EntityDefinition> entityDefinitionCache = entityDefService.findAllCurrent().stream()
				.collect(Collectors.toMap(BaseDefinition::getName, ed -> ed));

		for (EntityDefinition ed : entityDefinitionCache.values()) {
			for (Entity e : entityRepo.findLatestByDefinition(ed.getName(), true)) {
				entityRepo.loadLayers(e);
				compositingService.composeLayers(e);
				mergeEntityWithDefinitionAndRelations(e, entityDefinitionCache);
				refreshRelatedEntityCache(e);
			}
		}
	}

	/**
	 * Explicit relation ids are unique map keys; implicit ids are added only when non-null and not
	 * already present. The repository is not called when the list is empty.
	 */
	public void refreshRelatedEntityCache(Entity e) {
		List<String> updateEntityIds = new ArrayList<String>();
		updateEntityIds.addAll(getRelationProperties(e.getProperties()).keySet());
		if (e.getImplicitRelations() != null) {
			updateEntityIds.addAll(e.getImplicitRelations().keySet().stream()
					.filter(eId -> eId != null && !updateEntityIds.contains(eId)).toList());
		}
		if (!updateEntityIds.isEmpty()) {
			entityRepo.updateRelatedEntityIds(updateEntityIds, e);
		}
	}

	// cached entity wins
	public void updateCacheEntries(Entity updateEntity, Entity cachedEntity) {
		// The cache map is created lazily. put replaces any earlier snapshot under the same id,
		// and each snapshot holds preview subproperties extracted from the cached entity's own
		// definitions and properties.
		if (updateEntity.getRelatedEntityCache() == null) {
			updateEntity.setRelatedEntityCache(new HashMap<>());
		}
		updateEntity.getRelatedEntityCache().put(
				cachedEntity.getEntityId(),
				new CachedEntity(cachedEntity,
						PropertyPreviewHelper.get().extractSubproperties(
								cachedEntity.getPropertyDefinitions(),
								cachedEntity.getProperties())));
	}

	/**
	 * Only read-only entities with a source id are swapped. Any other entity is returned as given.
	 */
	private Entity swapRelatedEntity(Entity e, Entity relatedEntity,
			Map<String, List<RelationContainer>> relationProperties,
			Map<String, Entity> relatedEntityMap) {
		if (relatedEntity.isReadOnly() && relatedEntity.getSourceEntityId() != null) {
			// relation points to readonly entity (import) and source
			// entityId is set: search for existing composite or create
			Entity compositeRelatedEntity;
			// An instance already in relatedEntityMap is preferred, so later edits in this call
			// land on the same object.
			Optional<Entity> composite = entityRepo.findCompositeForLayerEntityId(relatedEntity.getEntityId());
			if (composite.isPresent()) {
				if (relatedEntityMap != null && relatedEntityMap.containsKey(composite.get().getEntityId())) {
					compositeRelatedEntity = relatedEntityMap.get(composite.get().getEntityId());
				} else {
					// compositeRelatedEntity's property definitions have been merged
					// with the currently published schema beforehand, so we need to merge
					// the retrieved composite with the same schema
					compositeRelatedEntity = composite.get();
					EntityDefinition ed = entityDefService
							.findCurrentByName(compositeRelatedEntity.getDefinitionName());
					PropertyDefinitionHelper.mergeWithDefinition(compositeRelatedEntity, ed, false);
				}
			} else {
				// create composite
				compositeRelatedEntity = new Entity();
				// A new composite gets a random id, the read-only entity as its only layer, the
				// same definition and draft flag, and no properties of its own.
				compositeRelatedEntity.setEntityId(UUID.randomUUID().toString());
				compositeRelatedEntity.setDefinitionName(relatedEntity.getDefinitionName());
				compositeRelatedEntity.setDefinitionVersion(relatedEntity.getDefinitionVersion());
				compositeRelatedEntity.addLayer(relatedEntity.getEntityId());
				compositeRelatedEntity.setPropertyDefinitions(relatedEntity.getPropertyDefinitions());
				compositeRelatedEntity.setProperties(new ArrayList<>(0));
				compositeRelatedEntity.setDraft(relatedEntity.isDraft());
				// Saved immediately so that the swapped relation in e points to a stored entity.
				entityRepo.save(compositeRelatedEntity);
				if (relatedEntityMap != null) {
					relatedEntityMap.put(compositeRelatedEntity.getEntityId(), compositeRelatedEntity);
				}
			}
			// now swap the readonly relation
			swapRelatedEntityId(e.getProperties(), relatedEntity.getEntityId(),
					compositeRelatedEntity.getEntityId());
			log.info("Creating composite for related non-editable entity, swapped relation {} => {}",
					relatedEntity.getEntityId(), compositeRelatedEntity.getEntityId());
			return compositeRelatedEntity;
		}
		return relatedEntity;
	}

	private void updateRelatedEntity(Entity e, Entity relatedEntity,
			Map<String, List<RelationContainer>> relationProperties) {
		relatedEntity.setUniqueId(null);
		// Only relation-typed property definitions of the related entity take part in matching and
		// removal.
		List<PropertyDefinition> relPropDefs = relatedEntity.getPropertyDefinitions().stream()
				.filter(pd -> pd.isRelation()).toList();

		// Every existing relation back to e is removed first, so relations dropped from e
		// disappear before the current ones are added.
		removeRelationsToEntityId(relatedEntity, e.getEntityId(), relPropDefs);

		int explCount = 0;
		int implCount = 0;

		Map<String, List<VocabularyEntry>> vocabularyEntryMap = new HashMap<>();
		if (relationProperties.containsKey(relatedEntity.getEntityId())) {
			explCount = appendExplicitRelations(e, relatedEntity, relationProperties, relPropDefs, vocabularyEntryMap);
		}

		// This must run after the explicit step, because only containers that step left unmatched
		// become implicit relations.
		implCount = appendAndRemoveImplicitRelations(e, relatedEntity, relationProperties, vocabularyEntryMap);
		// Both sides get a fresh snapshot of the other, reflecting the changes made above.
		updateCacheEntries(e, relatedEntity);
		updateCacheEntries(relatedEntity, e);
		log.info("Updated related entity {}, with {} explicit and {} implicit relation(s) to {}",
				relatedEntity.getEntityId(), explCount, implCount, e.getEntityId());
	}

	/**
	 * Each container is matched to the first relation property whose relation name equals the
	 * container's, and that property is set to the inverted lists. For example, if e holds
	 * containers "partOf" and "cites" for X and X defines only "partOf", then "partOf" is set, 1
	 * is returned, and "cites" stays in the map for the implicit step.
	 */
	private int appendExplicitRelations(Entity e, Entity relatedEntity,
			Map<String, List<RelationContainer>> relationProperties,
			List<PropertyDefinition> relPropDefs,
			Map<String, List<VocabularyEntry>> vocabularyEntryMap) {
		List<RelationContainer> relationContainers = relationProperties.get(relatedEntity.getEntityId());
		List<RelationContainer> processedContainers = new ArrayList<>();
		for (RelationContainer relCont : relationContainers) {
			for (PropertyDefinition relPropDef : relPropDefs) {
				if (relPropDef.asRelation().getRelation().equals(relCont.getRelation())) {
					relatedEntity.set(relPropDef.getIdentifierWithoutEntity(),
							invertRelationProperties(e, relCont.getProperties(), vocabularyEntryMap), true);
					processedContainers.add(relCont);
					break;
				}
			}
		}
		if (processedContainers.size() == relationContainers.size()) {
			relationProperties.remove(relatedEntity.getEntityId());
		} else {
			relationProperties.get(relatedEntity.getEntityId()).removeAll(processedContainers);
		}
		return processedContainers.size();
	}

	/**
	 * Leftover containers are inverted in place and stored under e's id, replacing any earlier
	 * entry. With no leftovers, e's entry is removed and an emptied map is set to null.
	 */
	private int appendAndRemoveImplicitRelations(Entity e, Entity relatedEntity,
			Map<String, List<RelationContainer>> relationProperties,
			Map<String, List<VocabularyEntry>> vocabularyEntryMap) {
		if (relationProperties.containsKey(relatedEntity.getEntityId())) {
			if (relatedEntity.getImplicitRelations() == null) {
				relatedEntity.setImplicitRelations(new HashMap<>());
			}
			List<RelationContainer> implicitRelationContainers = invertRelationContainers(e, relatedEntity,
					relationProperties.get(relatedEntity.getEntityId()), vocabularyEntryMap);
			relatedEntity.getImplicitRelations().put(e.getEntityId(), implicitRelationContainers);
			return implicitRelationContainers.size();
		} else if (relatedEntity.getImplicitRelations() != null) {
			relatedEntity.getImplicitRelations().remove(e.getEntityId());
			if (relatedEntity.getImplicitRelations().isEmpty()) {
				relatedEntity.setImplicitRelations(null);
			}
		}
		return 0;
	}

	/**
	 * Uses the latest stored version of e. The result is an empty set when nothing is stored or
	 * the stored version has no properties.
	 */
	private Set<String> loadPreviousRelatedEntityIds(Entity e, Map<String, EntityDefinition> entityDefinitionCache) {
		Optional<Entity> eExist = entityRepo.findLatestByEntityId(e.getEntityId());
		if (eExist.isPresent() && eExist.get().getProperties() != null) {
			mergeEntityWithDefinitionAndRelations(eExist.get(), entityDefinitionCache);
			return getRelationProperties(eExist.get().getProperties()).keySet();
		}
		return new HashSet<>();
	}

	/**
	 * Ids found in relatedEntityMap are taken from it; the rest are fetched with an entityId "in"
	 * query, composed from layers, merged and added to the map. When every id is in the map, the
	 * query runs with an empty list.
	 */
	private Collection<Entity> loadRelatedEntities(List<String> updateEntityIds,
			Map<String, EntityDefinition> entityDefinitionCache,
			Map<String, Entity> relatedEntityMap) {
		Collection<Entity> relatedEntities = new ArrayList<>();
		if (relatedEntityMap != null) {
			for (Map.Entry<String, Entity> relatedEntityEntry : relatedEntityMap.entrySet()) {
				if (updateEntityIds.contains(relatedEntityEntry.getKey())) {
					relatedEntities.add(relatedEntityEntry.getValue());
				}
			}
			updateEntityIds = updateEntityIds.stream().filter(id -> !relatedEntityMap.containsKey(id)).toList();
		}
		for (Entity relatedEntity : entityRepo
				.findLatestByCriteria(Criteria.where("entityId").in(updateEntityIds))) {
			entityRepo.loadLayers(relatedEntity);
			compositingService.composeLayers(relatedEntity);
			mergeEntityWithDefinitionAndRelations(relatedEntity, entityDefinitionCache);
			if (relatedEntityMap != null) {
				relatedEntityMap.put(relatedEntity.getEntityId(), relatedEntity);
			}
			relatedEntities.add(relatedEntity);
		}
		return relatedEntities;
	}

	/**
	 * Each definition name is looked up at most once per cache; a null result is stored too, and
	 * containsKey then finds it.
	 */
	private void mergeEntityWithDefinitionAndRelations(Entity e,
			Map<String, EntityDefinition> entityDefinitionCache) {
		EntityDefinition ed;
		if (entityDefinitionCache.containsKey(e.getDefinitionName())) {
			ed = entityDefinitionCache.get(e.getDefinitionName());
		} else {
			ed = entityDefService.findCurrentByName(e.getDefinitionName());
			entityDefinitionCache.put(e.getDefinitionName(), ed);
		}
		PropertyDefinitionHelper.mergeWithDefinition(e, ed, false);
	}

	/**
	 * A sub-list is removed when any related-entity vocabulary sub-property in it has first value
	 * text equal to relationEntityId. A relation property left with no sub-lists is removed from
	 * the entity.
	 */
	private void removeRelationsToEntityId(Entity e, String relationEntityId, List<PropertyDefinition> relPropDefs) {
		if (e.getImplicitRelations() != null) {
			e.getImplicitRelations().remove(relationEntityId);
		}
		for (PropertyDefinition relPropDef : relPropDefs) {
			List<Property> relProps = e.get(relPropDef);
			for (Property relProp : relProps) {
				relProp.getProperties().removeAll(relProp.getProperties().stream()
						.filter(pl -> pl.getProperties().stream()
								.anyMatch(p -> p.getDefinition().isVocabulary() &&
										p.getDefinition().asVocabulary().isRelatedEntity() &&
										p.getValue() != null &&
										p.valuesAsList().get(0).asText()
												.equals(relationEntityId)))
						.toList());
				if (relProp.getProperties().isEmpty()) {
					e.remove(relProp);
				}
			}
		}
	}

	/**
	 * Builds a map from target entity id to containers, one per relation name. Properties without
	 * a definition, or without a relation definition, contribute nothing.
	 */
	private Map<String, List<RelationContainer>> getRelationProperties(List<Property> properties) {
		HashMap<String, List<RelationContainer>> relContainersMap = new HashMap<>();
		if (properties != null) {
			for (Property p : properties) {
				if (p.getDefinition() == null) {
					continue;
				}
				if (p.getDefinition().isRelation() && p.getDefinition().asRelation().getRelationDefinition() != null) {
					EntityRelationDefinition relDef = p.getDefinition().asRelation().getRelationDefinition();
					if (p.getProperties() != null) {
						for (PropertyList list : p.getProperties()) {
							addContainerForRelationProperties(relDef, list, relContainersMap);
						}
					}
				} else if (p.getDefinition().isHierarchical()) {

				}
			}
		}
		return relContainersMap;
	}

	/**
	 * Traverses the same properties as getRelationProperties and rewrites each sub-list whose
	 * related id equals entityId to swapEntityId.
	 */
	private void swapRelatedEntityId(List<Property> properties, String entityId, String swapEntityId) {
		if (properties != null) {
			for (Property p : properties) {
				if (p.getDefinition() == null) {
					continue;
				}
				if (p.getDefinition().isRelation() && p.getDefinition().asRelation().getRelationDefinition() != null) {
					EntityRelationDefinition relDef = p.getDefinition().asRelation().getRelationDefinition();
					if (p.getProperties() != null) {
						for (PropertyList list : p.getProperties()) {
							String relatedEntityId = getRelatedEntityId(relDef, list);
							if (relatedEntityId != null && relatedEntityId.equals(entityId)) {
								setRelatedEntityId(relDef, list, swapEntityId);
							}
						}
					}
				} else if (p.getDefinition().isHierarchical()) {

				}
			}
		}
	}

	/**
	 * For example, two "author" sub-lists pointing at X share one container holding both lists,
	 * while an "editor" sub-list pointing at X adds a second container. Sub-lists without a
	 * resolvable id are ignored.
	 */
	private void addContainerForRelationProperties(EntityRelationDefinition relDef, PropertyList list,
			HashMap<String, List<RelationContainer>> relContainersMap) {
		String relatedEntityId = getRelatedEntityId(relDef, list);
		if (relatedEntityId == null) {
			return;
		}
		List<RelationContainer> relContainers;
		boolean added = false;
		if (relContainersMap.containsKey(relatedEntityId)) {
			relContainers = relContainersMap.get(relatedEntityId);
			for (RelationContainer relContainer : relContainers) {
				if (relContainer.getRelation().equals(relDef.getName())) {
					relContainer.getProperties().add(list);
					added = true;
				}
			}
		} else {
			relContainers = new ArrayList<>();
			relContainersMap.put(relatedEntityId, relContainers);
		}
		if (!added) {
			RelationContainer relContainer = new RelationContainer();
			relContainer.getProperties().add(list);
			relContainer.setRelation(relDef.getName());
			relContainers.add(relContainer);
		}
	}

	/**
	 * Takes the first vocabulary sub-property named after the relation's target or source whose
	 * vocabulary is the source, or the target when it is entity-typed, and returns the text of its
	 * first value. Returns null when none matches or the values are empty.
	 */
	private String getRelatedEntityId(EntityRelationDefinition relDef, PropertyList pl) {
		if (pl.getProperties() != null) {
			for (Property subP : pl.getProperties()) {
				if (subP.getDefinition().isVocabulary()
						&& (subP.getDefinition().getName().equals(relDef.getTarget())
								|| subP.getDefinition().getName().equals(relDef.getSource()))) {
					VocabularyPropertyDefinition vpd = subP.getDefinition().asVocabulary();
					if ((vpd.isEntity() && vpd.getVocabulary().equals(relDef.getTarget()))
							|| vpd.getVocabulary().equals(relDef.getSource())) {
						List<PropertyValue> values = subP.valuesAsList();
						if (!values.isEmpty()) {
							return values.get(0).asText();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Matches sub-properties the same way as getRelatedEntityId but overwrites every match, not
	 * just the first; the return value is null in every case.
	 */
	private String setRelatedEntityId(EntityRelationDefinition relDef, PropertyList pl, String entityId) {
		if (pl.getProperties() != null) {
			for (Property subP : pl.getProperties()) {
				if (subP.getDefinition().isVocabulary()
						&& (subP.getDefinition().getName().equals(relDef.getTarget())
								|| subP.getDefinition().getName().equals(relDef.getSource()))) {
					VocabularyPropertyDefinition vpd = subP.getDefinition().asVocabulary();
					if ((vpd.isEntity() && vpd.getVocabulary().equals(relDef.getTarget()))
							|| vpd.getVocabulary().equals(relDef.getSource())) {
						subP.setValue(new TextPropertyValue(entityId));
					}
				}
			}
		}
		return null;
	}

	/**
	 * The containers are changed in place and the same list is returned, so the lists inside
	 * relationProperties now hold inverted properties.
	 */
	private List<RelationContainer> invertRelationContainers(Entity source, Entity target,
			List<RelationContainer> containers,
			Map<String, List<VocabularyEntry>> vocabularyEntryMap) {
		for (RelationContainer container : containers) {
			container.setProperties(invertRelationProperties(source, container.getProperties(), vocabularyEntryMap));
		}
		return containers;
	}

	/**
	 * Each input list yields a new list. Invertible vocabulary properties get inverted keys,
	 * related-entity properties are replaced by the source's definition name and id, and all
	 * others are reused as the same objects.
	 */
	private List<PropertyList> invertRelationProperties(Entity source, List<PropertyList> relPl,
			Map<String, List<VocabularyEntry>> vocabularyEntryMap) {
		List<PropertyList> invertedPls = new ArrayList<>();

		for (PropertyList pl : relPl) {
			PropertyList invertedPl = new PropertyList();
			for (Property relP : pl.getProperties()) {
				if (relP.getDefinition().isVocabulary() && relP.getDefinition().asVocabulary().isInvertible()) {
					invertedPl.add(invertVocabularyProperty(relP, vocabularyEntryMap));
				} else if (relP.getDefinition().isVocabulary()
						&& relP.getDefinition().asVocabulary().isRelatedEntity()) {
					// append source information instead of inverting relation entity
					invertedPl.add(invertRelationSource(source));
				} else {
					invertedPl.add(relP);
				}
			}
			invertedPls.add(invertedPl);
		}
		return invertedPls;
	}

	/**
	 * Only a label and a value are set; no definition is attached to the new property.
	 */
	private Property invertRelationSource(Entity source) {
		PropertyImpl invP = new PropertyImpl();
		invP.setLabel(source.getDefinitionName());
		invP.setValue(new TextPropertyValue(source.getEntityId()));
		return invP;
	}

	/**
	 * Vocabulary entries are fetched once per vocabulary name through vocabularyEntryMap, and a
	 * null result is cached too. Each value maps to the invertsKey of an entry with the same key,
	 * and is kept unchanged when there is none. For example, "parentOf" with invertsKey "childOf"
	 * becomes the single value "childOf", while two values become a PropertyValueList. With no
	 * entries, the original property is returned.
	 */
	private Property invertVocabularyProperty(Property relP,
			Map<String, List<VocabularyEntry>> vocabularyEntryMap) {
		PropertyImpl invP = new PropertyImpl();
		invP.setLabel(relP.getDefinition().getName());
		List<VocabularyEntry> vocabularyEntries;
		if (vocabularyEntryMap.containsKey(relP.getDefinition().asVocabulary().getVocabulary())) {
			vocabularyEntries = vocabularyEntryMap.get(relP.getDefinition().asVocabulary().getVocabulary());
		} else {
			vocabularyEntries = vocabularyEntryService
					.findByDefinition(relP.getDefinition().asVocabulary().getVocabulary());
			vocabularyEntryMap.put(relP.getDefinition().asVocabulary().getVocabulary(), vocabularyEntries);
		}
		if (vocabularyEntries != null && !vocabularyEntries.isEmpty()) {
			List<PropertyValue> invertedKeyValues = new ArrayList<>();
			for (PropertyValue v : relP.valuesAsList()) {
				invertedKeyValues
						.add(new TextPropertyValue(vocabularyEntries.stream().filter(
								e -> e.getKey().equals(v.asText())
										&& e.getInvertsKey() != null)
								.map(e -> e.getInvertsKey())
								.findAny().orElse(v.asText())));
			}
			if (invertedKeyValues.size() == 1) {
				invP.setValue(invertedKeyValues.get(0));
			} else {
				invP.setValue(new PropertyValueList(invertedKeyValues));
			}
			return invP;
		}
		return relP;
	}
}
