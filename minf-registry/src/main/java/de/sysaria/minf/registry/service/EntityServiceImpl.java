/*
 * Builds, validates, saves and looks up entities against two stores: a primary repository
 * (entityRepo, queried with Spring Data MongoDB Criteria) and a search repository
 * (osEntityRepository), which gets layered, composed copies after each primary write. Form posts,
 * JSON, YAML or URL input become Entity objects, and EntityValidator checks them with this service
 * passed back in. Saving writes related entities first, then refreshes layers and compositing, and
 * reschedules source jobs when a "_source" entity changes. Vocabulary-typed values are resolved to
 * entity ids by existing id, external identifier or autoquery creation, and autofill copies
 * vocabulary entry properties into the entity. Errors in the search-store steps are logged and
 * leave the primary write in place.
 */
package de.sysaria.minf.registry.service;

import am.ik.yavi.core.ConstraintViolations;
import am.ik.yavi.core.Validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.sysaria.minf.registry.model.BasePropertyValue;
import de.sysaria.minf.registry.model.CompositePropertyImpl;
import de.sysaria.minf.registry.model.MissingPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.ValueMapping;
import de.sysaria.minf.registry.model.definition.AutofillPropertyDefinition;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.model.validation.EntityValidator;
import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupException;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;
import de.sysaria.minf.registry.os.repository.OsEntityRepository;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelperService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

@Component
public class EntityServiceImpl implements EntityService {

	private static final Logger log = LoggerFactory.getLogger(EntityServiceImpl.class);

	@Autowired
	private EntityRepository entityRepo;

	@Autowired
	private EntityDefinitionService entityDefService;

	@Autowired
	private VocabularyLookupService vocabularyLookupService;

	@Autowired
	private VocabularyDefinitionService vocabularyDefinitionService;

	@Autowired
	private AutoqueryEntityLookupService entityLookupService;

	@Autowired
	private EntityRelationService entityRelationService;

	@Autowired
	private OsEntityRepository osEntityRepository;

	@Autowired
	private EntityCompositingService compositingService;

	@Autowired
	private PropertyDefinitionHelperService propertyDefinitionHelperService;

	@Autowired
	private Tika tika;

	/**
	 * Both mappers parse into the same JsonNode tree model, so readEntities handles JSON and YAML
	 * alike once the tree exists.
	 */
	@Autowired
	@Qualifier("yamlMapper")
	private ObjectMapper yamlMapper;

	@Autowired
	@Qualifier("jsonMapper")
	private ObjectMapper jsonMapper;

	/**
	 * Rescheduled whenever an entity of definition "_source" is saved.
	 */
	@Autowired
	private DynamicCronScheduler dynamicCronScheduler;

	@Override
	public Collection<Entity> findAllLatest() {
		return entityRepo.findAllLatest(true);
	}

	@Override
	public Optional<Entity> findById(String uniqueId) {
		return entityRepo.findById(uniqueId);
	}

	@Override
	public Optional<Entity> findLatestByEntityId(String entityId) {
		return entityRepo.findLatestByEntityId(entityId);
	}

	@Override
	public Collection<Entity> findLatestByDefinition(String definition, boolean includeDrafts) {
		Collection<Entity> entities = entityRepo.findLatestByDefinition(definition, includeDrafts);
		// Layers are loaded here so callers get layered entities, unlike findAllLatest and
		// findById, which return repository results as they are.
		loadLayers(entities);
		return entities;
	}

	/**
	 * Queries the search repository, then drops every hit whose entity id is already used as a
	 * layer for this definition name; the filter calls contains on a list once per hit.
	 */
	@Override
	public Collection<Entity> findLatestByDefinitionAndQuery(String name, String query, boolean layerableOnly) {
		EntityDefinition ed = entityDefService.findCurrentByName(name);
		Collection<Entity> entities = osEntityRepository.findLatestByDefinitionAndQuery(ed, query, layerableOnly).stream()
				.map(e -> e.getObject()).toList();
		List<String> usedLayerEntityIds = entityRepo.findUsedLayerEntityIdsByDefinition(name);
		return entities.stream().filter(e -> !usedLayerEntityIds.contains(e.getEntityId())).toList();
	}

	@Override
	public Collection<Entity> findByExtId(String name, String extId) {
		return osEntityRepository.findByExtId(name, extId);
	}

	@Override
	public void loadLayers(Collection<Entity> entities) {		
		for (Entity e : entities) {
			loadLayers(e);			
		}
	}
	
	@Override
	public void loadLayers(Entity e) {
		entityRepo.loadLayers(e);
	}
	
	/**
	 * Builds an empty entity that only carries its id, definition name and draft/template flags.
	 * When copyAsTemplate is set, the id is neither copied nor looked up, so the result is a new
	 * entity.
	 */
	@Override
	public Entity prepareEntity(String entityId, String definition, boolean copyAsTemplate, boolean changeToDraft, boolean changeToPublished) {
		Entity e = new Entity();
		if (!copyAsTemplate) {
			e.setEntityId(entityId);
		}
		// A null entityId skips the lookup, so the definition argument is used.
		Optional<Entity> eExist = !copyAsTemplate && entityId != null ? entityRepo.findLatestByEntityId(entityId) : Optional.empty();
		if (eExist.isPresent()) {
			e.setDraft(eExist.get().isDraft());
			e.setDefinitionName(eExist.get().getDefinitionName());
			e.setTemplate(eExist.get().isTemplate());
		} else {
			e.setDefinitionName(definition);
		}

		// An existing template stays a template even without copyAsTemplate, and a template is
		// never a draft.
		if (copyAsTemplate || e.isTemplate()) {
			e.setTemplate(true);
			e.setDraft(false);
		} else {
			// changeToPublished wins. An existing draft with changeToPublished=true becomes
			// published, and a published entity with only changeToDraft=true becomes a draft.
			e.setDraft(!changeToPublished && (e.isDraft() || changeToDraft));
			e.setTemplate(false);
		}
		return e;
	}

	/**
	 * Reads an array of {name, value} form fields. Names starting with "_" are control fields, and
	 * "name#sub" carries a subproperty. Values build up per name in valueMap, so "title" and
	 * "title#lang" yield one TextPropertyValue with both value and lang; a repeated plain name
	 * overwrites the earlier value.
	 */
	@Override
	public Entity fillEntityFromDataArray(Entity e, JsonNode formData) {
		List<String> layerIds = new ArrayList<String>();
		Map<String, TextPropertyValue> valueMap = new HashMap<String, TextPropertyValue>();
		Map<String, List<String>> selectedLayersMap = new HashMap<String, List<String>>();
		List<String> composeModified = new ArrayList<String>();
		for (JsonNode fieldNode : formData) {
			String name = fieldNode.get("name").asText();
			JsonNode value = fieldNode.get("value");
			String prop = null;
			// A field with an empty array or empty text is dropped before any handling, control
			// fields included.
			if (value.isMissingNode() || (value.isArray() && value.isEmpty()) || (!value.isArray() && value.asText().isEmpty())) {
				continue;
			}
			if (name.startsWith("_")) {
				// Each "_layers" field adds one layer entity id, in form order.
				if (name.startsWith("_layers")) {
					layerIds.add(value.asText());
				}
				// The value is a JSON array or a string such as "['a', \"b\"]". For the string,
				// the brackets are stripped, the rest is split on commas, and each item is trimmed
				// and unquoted, giving [a, b]. The label is the name after the prefix, so
				// "_selected-layers.title" gives "title".
				if (name.startsWith("_selected-layers.")) {
					String items[];
					if (value.isArray()) {
						items = new String[value.size()];
						for (int i = 0; i < items.length; i++)
							items[i] = value.get(i).asText();
					} else {
						String str = value.asText();
						// Only the first and last characters are removed; the closing bracket is
						// assumed to be last.
						if (str.startsWith("[")) {
							str = str.substring(1, str.length() - 1);
						}
						items = str.split(",");
						for (int i = 0; i < items.length; i++) {
							items[i] = items[i].trim().replace("'", "").replace("\"", "");
						}
					}

					selectedLayersMap.put(name.substring("_selected-layers.".length()), Arrays.asList(items));
				}
				// Collects property names the form reports as modified; they are checked after the
				// values are set.
				if (name.startsWith("_compose-modified")) {
					composeModified.add(value.asText());
				}
				continue;
			} else if (name.indexOf('#') >= 0) {
				prop = name.substring(name.indexOf('#') + 1);
				name = name.substring(0, name.indexOf('#'));
			}
			TextPropertyValue propValue;
			if (valueMap.containsKey(name)) {
				propValue = valueMap.get(name);
			} else {
				propValue = new TextPropertyValue();
				valueMap.put(name, propValue);
			}
			if (prop != null) {
				if (prop.equals("lang")) {
					propValue.setLang(value.asText());
				}
			} else {
				propValue.setValue(value.asText());
			}
		}
		// Properties are set only after the whole array is read, one per name, in HashMap order.
		for (Entry<String, TextPropertyValue> v : valueMap.entrySet()) {
			e.set(v.getKey(), v.getValue());
		}
		// A property reported as modified but left without a value gets an explicit
		// MissingPropertyValue instead of staying absent.
		for (String composedModifiedProp : composeModified) {
			Property modifiedToEmptyProperty = e.get(composedModifiedProp);
			if (modifiedToEmptyProperty.isMissing()) {
				e.set(composedModifiedProp, MissingPropertyValue.getInstance());
			}
		}
		// Each selected-layers entry becomes a layers-only composite property appended straight to
		// the property list; the list is created first if null.
		for (Entry<String, List<String>> selectedLayerEntry : selectedLayersMap.entrySet()) {
			CompositePropertyImpl pComp = new CompositePropertyImpl();
			pComp.setLabel(selectedLayerEntry.getKey());
			pComp.setLayersOnly(true);
			pComp.setPropertyLayerEntityIds(selectedLayerEntry.getValue());
			if (e.getProperties() == null) {
				e.setProperties(new ArrayList<Property>());
			}
			e.getProperties().add(pComp);
		}

		// The entity's layer ids are replaced only when at least one "_layers" field came in;
		// otherwise the existing ids remain.
		if (!layerIds.isEmpty()) {
			e.setLayersEntityIds(layerIds);
		}
		return e;
	}

	@Override
	public List<Entity> readEntitiesFromJson(String input, String entityDefinition)
			throws JsonProcessingException, IllegalArgumentException {
		JsonNode tree = jsonMapper.readTree(input);
		return readEntities(jsonMapper, tree, entityDefinition);
	}

	@Override
	public List<Entity> readEntitiesFromYaml(String input, String entityDefinition)
			throws JsonProcessingException, IllegalArgumentException {
		JsonNode tree = yamlMapper.readTree(input);
		return readEntities(yamlMapper, tree, entityDefinition);
	}

	@Override
	public List<Entity> readEntitiesFromURL(URL url, String entityDefinition)
			throws IllegalArgumentException, IOException {
		// The format comes from the Tika-detected type suffix: "application/x-yaml" or "text/yaml"
		// picks YAML, and "application/json" picks JSON. Any other type, or null, throws before
		// the URL is read.
		String mimeType = tika.detect(url);
		ObjectMapper mapper;
		if (mimeType != null && (mimeType.endsWith("/x-yaml") || mimeType.endsWith("/yaml"))) {
			mapper = yamlMapper;
		} else if (mimeType != null && mimeType.endsWith("/json")) {
			mapper = jsonMapper;
		} else {
			throw new IllegalArgumentException(
					"Entity deserialization currently only supports JSON and XAML. Detected type: " + mimeType);
		}
		JsonNode tree = mapper.readTree(url);
		return readEntities(mapper, tree, entityDefinition);
	}

	@Override
	public List<ConstraintViolations> validateEntities(EntityDefinition ed, List<Entity> entities)
			throws ValidationConfigurationException {
		return validateEntities(ed, entities, false);
	}

	/**
	 * One validator is built and reused for every entity in the list, with the same
	 * skipCompleteness flag for all.
	 */
	@Override
	public List<ConstraintViolations> validateEntities(EntityDefinition ed, List<Entity> entities,
			boolean skipCompleteness) throws ValidationConfigurationException {
		// The validator gets this service in its ValidationEntityService role.
		Validator<Entity> ev = new EntityValidator(ed, vocabularyLookupService, entityLookupService, this,
				skipCompleteness).build();
		List<ConstraintViolations> result = new ArrayList<>();
		for (Entity e : entities) {
			result.add(validateEntity(ev, e));
		}
		return result;
	}

	@Override
	public ConstraintViolations validateEntity(EntityDefinition ed, Entity e)
			throws ValidationConfigurationException {
		// Here the completeness flag comes from e.isTemplate(), so templates are validated without
		// the completeness checks.
		Validator<Entity> ev = new EntityValidator(ed, vocabularyLookupService, entityLookupService, this,
				 e.isTemplate()).build();
		return validateEntity(ev, e);
	}
	
	@Override
	public ConstraintViolations validateEntity(Validator<Entity> ev, Entity e)
			throws ValidationConfigurationException {
		// At debug level each violation is logged as "[name],[messageKey] => message"; the
		// violations are returned either way.
		ConstraintViolations violations = ev.validate(e);
		if (log.isDebugEnabled() && !violations.isValid()) {
			StringBuilder validationErrorBuilder = new StringBuilder();
			violations.forEach(x -> validationErrorBuilder.append(String.format("[%s],[%s] => %s\n", x.name(), x.messageKey(), x.message())));
			log.debug("Entity failed validation: \n{}", validationErrorBuilder.toString());
		}
		return violations;
	}

	/**
	 * Identifiers must be assigned before the map is built, because entity ids are its keys. Input
	 * entities that share an id collapse to the last one. getRelatedEntities receives the same
	 * map, and innerSaveAll writes the map's values.
	 */
	@Override
	public void saveAll(List<Entity> entities) {
		propertyDefinitionHelperService.mergeWithDefinition(entities, true);
		Map<String, Entity> relatedEntityMap = new HashMap<String, Entity>();

		for (Entity e : entities) {
			e.assureEntityIdAssigned();
			relatedEntityMap.put(e.getEntityId(), e);
		}
		for (Entity e : entities) {
			if (e.getProperties() == null) {
				continue;
			}
			entityRelationService.getRelatedEntities(e, relatedEntityMap);
		}
		innerSaveAll(relatedEntityMap.values());
		// Source info is updated per "_source" entity after the main write, but the scheduler is
		// rescheduled only once per call.
		boolean sourceUpdated = false;
		for (Entity e : entities) {			
			if (e.getDefinitionName().equals("_source")) {
				entityRepo.updateSourceInfo(e);
				sourceUpdated = true;
			}
		}
		if (sourceUpdated) {
			dynamicCronScheduler.rescheduleAllSources();
		}
	}

	/**
	 * Writes to the primary repository first. It then merges definitions, loads layers, composes
	 * and writes to the search repository; an exception in these later steps is only logged. An
	 * empty collection does nothing.
	 */
	private void innerSaveAll(Collection<Entity> entities) {
		if (!entities.isEmpty()) {
			entityRepo.saveAll(entities);
			try {
				propertyDefinitionHelperService.mergeWithDefinition(entities, true);
				loadLayers(entities);
				compositingService.composeLayers(entities);
				osEntityRepository.saveAll(entities);
			} catch (Exception ex) {
				log.error("Failed to persist entities in OS", ex);
			}
		}
	}

	/**
	 * Related entities go through the same two-store pipeline before this entity, and each one
	 * then updates the relation cache against this entity. A deleted entity is removed from the
	 * search repository instead of saved there.
	 */
	@Override
	public Entity save(Entity e) {
		e.assureEntityIdAssigned();
		if (e.getProperties() != null) {
			Collection<Entity> relatedEntities = entityRelationService.getRelatedEntities(e, null);

			if (!relatedEntities.isEmpty()) {
				entityRepo.saveAll(relatedEntities);
				try {
					propertyDefinitionHelperService.mergeWithDefinition(relatedEntities, true);
					loadLayers(relatedEntities);
					compositingService.composeLayers(relatedEntities);
					osEntityRepository.saveAll(relatedEntities);
				} catch (Exception ex) {
					log.error("Failed to persist entities in OS", ex);
				}
				relatedEntities.stream().forEach(re -> {
					entityRelationService.updateCacheEntries(e, re);
				});
			}
		}
		entityRepo.save(e);
		try {
			loadLayers(e);
			compositingService.composeLayers(e);
			if (e.isDeleted()) {
				osEntityRepository.delete(e);
			} else {
				osEntityRepository.save(e);
			}
		} catch (Exception ex) {
			log.error("Failed to persist entity in OS", e);
			ex.printStackTrace();
		}
		// Unlike saveAll, every single save of a "_source" entity reschedules all sources.
		if (e.getDefinitionName().equals("_source")) {
			entityRepo.updateSourceInfo(e);
			dynamicCronScheduler.rescheduleAllSources();
		}
		return e;

	}

	/**
	 * For each entity vocabulary property, each text value is resolved in turn. Values marked
	 * preventResolution are skipped, as are keys that already are an entity id. A key with exactly
	 * one external-id match in the search repository is replaced by that match. Otherwise the
	 * related definition's own identifier properties are searched, and if nothing matches, an
	 * entity is created via autoquery.
	 */
	@Override
	public void setOrCreateRelatedEntities(Entity e, EntityDefinition ed) {
		for (VocabularyPropertyDefinition evpd : ed.getEntityVocabularyProperties()) {
			for (Property p : e.get(evpd)) {
				// A copy of the key order is edited during the loop and written back once all
				// values are handled.
				List<String> propertyKeyOrder = null;
				if (p.getPropertyKeyOrder() != null) {
					propertyKeyOrder = new ArrayList<String>(p.getPropertyKeyOrder());
				}
				for (PropertyValue pv : p.valuesAsList()) {
					if (TextPropertyValue.class.isAssignableFrom(pv.getClass())
							&& TextPropertyValue.class.cast(pv).isPreventResolution()) {
						continue;
					}
					String key = pv.asText();
					if (entityRepo.findLatestByEntityId(key).isPresent()) {
						continue;
					}
					Optional<Entity> entity = Optional.empty();
					Collection<Entity> idEntities = findByExtId(evpd.getVocabulary(), key);
					// Zero or several matches fall through to the next strategy; an ambiguous
					// match is never resolved by picking one.
					if (idEntities.size() == 1) {
						entity = idEntities.stream().findFirst();
					}
					if (entity.isPresent()) {
						p.replaceTextValue(key, entity.get().getEntityId());
						continue;
					}
					EntityDefinition relEd = entityDefService.findCurrentByName(evpd.getVocabulary());
					if (relEd == null) {
						log.warn("Queried unknown entity definition '{}'", evpd.getVocabulary());
						continue;
					}
					try {
						// Resolution is attempted only when the lookup service reports it can
						// resolve this key; otherwise the value stays unchanged.
						if (entityLookupService.canResolveId(evpd.getVocabulary(), key)) {
							Optional<Entity> matchingIdEntity = findByExternalIdentifier(relEd, key).stream().findFirst();
							Entity relE;
							if (matchingIdEntity.isPresent()) {
								relE = matchingIdEntity.get();
							} else {
								if (!relEd.hasAutoqueryProperties()) {
									log.warn("Entity definition '{}' has no configured autoquery properties", evpd.getVocabulary());
									continue;
								}
								relE = createByAutoqueryAndAutopopulate(relEd, key);
								// The newly created entity is written to the primary repository
								// only.
								entityRepo.save(relE);
							}
							// The value is rewritten in place, and the matching key-order slot
							// follows. For example, key "X1" resolved to entity "e-7" turns both
							// the value and the key-order entry "X1" into "e-7".
							TextPropertyValue.class.cast(pv).setValue(relE.getEntityId());
							if (propertyKeyOrder != null) {
								int keyOrderIndex = propertyKeyOrder.indexOf(key);
								if (keyOrderIndex >= 0) {
									propertyKeyOrder.set(keyOrderIndex, relE.getEntityId());
								}
							}
						}
					} catch (VocabularyLookupException ex) {
						log.error("Failed trying to resolve vocabulary entry", ex);
					}
				}
				if (propertyKeyOrder != null) {
					p.setPropertyKeyOrder(propertyKeyOrder);
				}
			}
		}
	}

	/**
	 * Matches on the entity fields sourceEntityId and externalIdentifier among the latest versions
	 * and returns the first hit.
	 */
	@Override
	public Optional<Entity> findBySourceAndExternalIdentifier(EntityDefinition ed, String sourceId,
			String identifier) {
		return entityRepo
				.findLatestByCriteria(
						Criteria.where("sourceEntityId").is(sourceId).and("externalIdentifier").is(identifier))
				.stream().findFirst();
	}

	/**
	 * Returns an empty list without querying when the definition has no external identifier
	 * properties.
	 */
	@Override
	public Collection<Entity> findByExternalIdentifier(EntityDefinition ed, String identifier) {
		List<PropertyDefinition> idProps = ed.getExternalIdentifierProperties();
		if (idProps.isEmpty()) {
			return new ArrayList<Entity>(0);
		}
		Criteria[] identifierCriteria = new Criteria[idProps.size()];
		for (int i = 0; i < idProps.size(); i++) {
			// The first path segment is skipped. For "person.ids.orcid", the innermost criterion
			// matches label "orcid" with value.value or a values element equal to the identifier.
			// "ids" wraps it through properties/properties elemMatch, and a final properties
			// elemMatch closes it. The criteria for each identifier property are ORed and ANDed
			// with the definition name.
			String[] pathWithEntity = idProps.get(i).getIdentifier().split("\\.");
			Criteria c = null;
			// Build the nested criteria from the innermost path segment outwards
			for (int j = pathWithEntity.length - 1; j >= 1; j--) {
				if (j == pathWithEntity.length - 1) {
					c = new Criteria().andOperator(Criteria.where("label").is(pathWithEntity[j]),
							new Criteria().orOperator(Criteria.where("value.value").is(identifier),
									Criteria.where("values").elemMatch(Criteria.where("value").is(identifier))));
				} else {
					c = Criteria.where("label").is(pathWithEntity[j]).and("properties")
							.elemMatch(Criteria.where("properties").elemMatch(c));
				}
			}
			c = Criteria.where("properties").elemMatch(c);
			identifierCriteria[i] = c;
		}
		Criteria cr = new Criteria().andOperator(Criteria.where("definitionName").is(ed.getName()),
				new Criteria().orOperator(identifierCriteria));
		return entityRepo.findLatestByCriteria(cr);
	}

	/**
	 * An unknown definition name yields an empty list.
	 */
	@Override
	public Collection<Entity> findByExternalIdentifier(String definition, String identifier) {
		EntityDefinition ed = entityDefService.findCurrentByName(definition);
		if (ed == null) {
			return new ArrayList<Entity>(0);
		}
		return findByExternalIdentifier(ed, identifier);
	}

	/**
	 * Sets the key into every autoquery property at its identifier minus the first segment
	 * ("org.ror" becomes "ror"). It then merges with the definition and applies autofill; nothing
	 * is saved here.
	 */
	private Entity createByAutoqueryAndAutopopulate(EntityDefinition ed, String key) {
		Entity e = new Entity();
		ed.getAutoqueryProperties().stream().forEach(aqPropertyDefinition -> {
			String path = aqPropertyDefinition.getIdentifier().substring((aqPropertyDefinition.getIdentifier().indexOf('.') + 1));
			e.set(path, key);
		});
		PropertyDefinitionHelper.mergeWithDefinition(e, ed, false);
		autopopulateVocabularyData(e, ed);
		return e;
	}

	/**
	 * The search runs before the definition checks. Each found key is both the autoquery value and
	 * the new entity's id. A lookup failure is logged and returns an empty list.
	 */
	@Override
	public List<Entity> createEntitiesByAutoquery(String definition, String query) {
		List<Entity> result = new ArrayList<Entity>();
		try {
			List<VocabularyEntry> ves = entityLookupService.search(definition, query);
			EntityDefinition ed = entityDefService.findCurrentByName(definition);
			if (ed == null) {
				log.warn("Queried unknown entity definition '{}'", definition);
				return result;
			}
			if (!ed.hasAutoqueryProperties()) {
				log.warn("Entity definition '{}' has no configured autoquery properties", definition);
				return result;
			}
			ves.stream().forEach(ve -> {
				Entity e = createByAutoqueryAndAutopopulate(ed, ve.getKey());
				e.setEntityId(ve.getKey());
				result.add(e);
			});
		} catch (VocabularyLookupException e) {
			log.error("Failed to autoquery entities", e);
		}
		return result;
	}

	/**
	 * For each autofill definition, reads the entity property at the identifier minus its first
	 * segment. Each of its values is resolved in the vocabulary, and the entry is merged with the
	 * vocabulary definition. The entry's properties are then copied into the entity, all of them
	 * when autofillAll is set (null filter). A failed lookup is logged, and the remaining values
	 * still run.
	 */
	@Override
	public void autopopulateVocabularyData(Entity e, EntityDefinition ed) {
		ed.getAutofillProperties().stream().forEach(afPropertyDefinition -> {
			String[] path = afPropertyDefinition.getIdentifier().split("\\.");
			Property vocabularyProp = e.get(Arrays.copyOfRange(path, 1, path.length));
			if (!vocabularyProp.isMissing()) {
				vocabularyProp.valuesAsList().stream().forEach(vocabularyPropVal -> {
					try {
						VocabularyEntry ve = vocabularyLookupService.resolve(afPropertyDefinition.getVocabulary(),
								vocabularyPropVal.asText());
						if (ve != null) {
							VocabularyDefinition vd = vocabularyDefinitionService.findCurrentByName(afPropertyDefinition.getVocabulary());
							PropertyDefinitionHelper.mergeWithDefinition(ve, vd, true);
							mergeAutofillProperties(e, ve.getProperties(), null, afPropertyDefinition.isAutofillAll()
									? null
									: afPropertyDefinition.getAutofillProperties(), vd.getName());
						}
					} catch (VocabularyLookupException ex) {
						log.error("Failed to resolve autofill property", ex);
					}
				});
			}
		});
	}

	/**
	 * Each text value whose current text is a map key is replaced by the assignment and gets
	 * preventResolution set. For example, "Berlin" mapped to "city-1" with preventResolve true
	 * becomes "city-1", and setOrCreateRelatedEntities later skips it.
	 */
	@Override
	public void applyValueMappings(List<Entity> entities, Map<String, ValueMapping> valueMap) {
		entities.stream().forEach(e -> {
			applyValueMappingsToProperties(e.getProperties(), valueMap);
		});
	}

	@Override
	public void applyValueMappings(Entity entity, Map<String, ValueMapping> valueMap) {
		applyValueMappingsToProperties(entity.getProperties(), valueMap);
	}

	/**
	 * An addition is accepted only if none of its identifier values appears in the target or in
	 * additions accepted earlier. Target id "A" rejects additions ["A","B"], accepts ["C"] and
	 * then rejects a second ["C"]. An addition with no identifier values is always accepted, since
	 * noneMatch on an empty list is true.
	 */
	@Override
	public void addAllNotContainingIdentifier(EntityDefinition ed, Collection<Entity> target, Collection<Entity> additions) {
		List<PropertyDefinition> idProperties = ed.getExternalIdentifierProperties();
		List<String> containedIds = new ArrayList<String>();
		containedIds.addAll(target.stream().flatMap(e -> getAllIdentifierValues(e, idProperties).stream()).toList());		
		for (Entity e : additions) {
			List<String> addIds = getAllIdentifierValues(e, idProperties);
			if (addIds.stream().noneMatch(containedIds::contains)) {
				containedIds.addAll(addIds);
				target.add(e);
			}			
		}
	}

	/**
	 * Collects the text of every value of every property matching each identifier definition;
	 * duplicates stay.
	 */
	private List<String> getAllIdentifierValues(Entity e, List<PropertyDefinition> idProperties) {
		List<String> idValues = new ArrayList<String>();
		for (PropertyDefinition pd : idProperties) {
			idValues.addAll(e.get(pd).stream().map(p -> p.valuesAsList()).flatMap(v -> v.stream().map(val -> val.asText())).toList());
		}
		return idValues;
	}

	@Override
	public long countLatestByCriteria(Criteria criteria) {
		return entityRepo.countLatestByCriteria(criteria);
	}

	@Override
	public long countByDefinition(String name, boolean includeDrafts) {
		return entityRepo.countByDefinition(name, includeDrafts);
	}

	@Override
	public Optional<Entity> findEarliestByEntityId(String entityId) {
		return entityRepo.findEarliestByEntityId(entityId);
	}

	@Override
	public long countVersionsByEntityId(String entityId) {
		return entityRepo.countVersionsByEntityId(entityId);
	}

	/**
	 * Only text values are mapped, and nested property lists are walked through the mutual
	 * recursion with applyValueMappingsToPropertyLists. A null list ends that branch.
	 */
	private void applyValueMappingsToProperties(List<Property> properties, Map<String, ValueMapping> valueMap) {
		if (properties == null) {
			return;
		}
		properties.stream().forEach(p -> {
			p.valuesAsList().stream().filter(v -> TextPropertyValue.class.isAssignableFrom(v.getClass())
					&& valueMap.containsKey(v.asText())).forEach(v -> {
						TextPropertyValue tpv = TextPropertyValue.class.cast(v);
						ValueMapping vm = valueMap.get(v.asText());
						tpv.setValue(vm.getAssignment());
						tpv.setPreventResolution(vm.isPreventResolve());
					});
			if (p.getProperties() != null) {
				applyValueMappingsToPropertyLists(p.getProperties(), valueMap);
			}
		});
	}

	private void applyValueMappingsToPropertyLists(List<PropertyList> propertyLists, Map<String, ValueMapping> valueMap) {
		propertyLists.stream().forEach(pl -> {
			applyValueMappingsToProperties(pl.getProperties(), valueMap);
		});
	}

	/**
	 * An object with "_links" plus "items" or "item" is treated as an envelope and unwrapped, with
	 * "items" taking precedence. Arrays yield one entity per element, and nodes skipped by
	 * readEntity are dropped.
	 */
	private List<Entity> readEntities(ObjectMapper mapper, JsonNode tree, String entityDefinition)
			throws JsonProcessingException, IllegalArgumentException {
		List<Entity> entities = new ArrayList<Entity>();
		if (!tree.isArray() && tree.has("_links") && (tree.has("items") || tree.has("item"))) {
			tree = tree.has("items") ? tree.get("items") : tree.get("item");
		}
		if (tree.isArray()) {
			for (JsonNode n : tree) {
				Entity e = readEntity(mapper, n, entityDefinition);
				if (e != null) {
					entities.add(e);
				}
			}
		} else {
			Entity e = readEntity(mapper, tree, entityDefinition);
			if (e != null) {
				entities.add(e);
			}
		}
		return entities;
	}

	/**
	 * A single-key wrapper named after the definition is unwrapped, so {"person": {...}} yields
	 * the inner object. The node is then tagged with definition_name in place if it has none. An
	 * "_import" field that reads as false skips the node with null; an absent "_import" means
	 * import.
	 */
	private Entity readEntity(ObjectMapper mapper, JsonNode n, String entityDefinition)
			throws JsonProcessingException, IllegalArgumentException {
		if (n.has(entityDefinition) && n.size() == 1) {
			n = n.get(entityDefinition);
		}
		if (n.isObject() && !n.has("definition_name")) {
			ObjectNode.class.cast(n).put("definition_name", entityDefinition);
		}
		if (n.has("_import") && !n.get("_import").asBoolean()) {
			return null;
		}
		return mapper.treeToValue(n, Entity.class);
	}

	/**
	 * Properties without a definition are ignored. filterIdentifier is the definition identifier
	 * minus its first segment. Hierarchical properties recurse with the label added to the path,
	 * and the filter applies only to leaves. A leaf is copied when there is no filter or when a
	 * filter entry applies; the first such entry renames the target path to its propertyName when
	 * it has an external name. Other leaves are skipped.
	 */
	private void mergeAutofillProperties(Entity target, List<Property> properties, String pathPrefix,
			List<AutofillPropertyDefinition> propertyFilter, String vocabularyName) {
		for (Property mergeP : properties) {
			if (mergeP.getDefinition() != null) {
				String filterIdentifier = mergeP.getDefinition().getIdentifier()
						.substring(mergeP.getDefinition().getIdentifier().indexOf('.') + 1);
				if (mergeP.getDefinition().isHierarchical()) {
					String subPath = pathPrefix == null ? mergeP.getLabel() : (pathPrefix + "." + mergeP.getLabel());
					mergeAutofillPropertyLists(target, mergeP.getProperties(), subPath, propertyFilter, vocabularyName);
				} else {
					String subPath;
					if (propertyFilter == null) {
						subPath = pathPrefix == null ? mergeP.getLabel() : (pathPrefix + "." + mergeP.getLabel());
					} else if (propertyFilter.stream().anyMatch(p -> p.filterApplies(filterIdentifier))) {
						AutofillPropertyDefinition propDef = propertyFilter.stream()
								.filter(p -> p.filterApplies(filterIdentifier)).findFirst().orElse(null);
						if (propDef.getExternalName() != null) {
							subPath = pathPrefix == null ? propDef.getPropertyName()
									: (pathPrefix + "." + propDef.getPropertyName());
						} else {
							subPath = pathPrefix == null ? mergeP.getLabel() : (pathPrefix + "." + mergeP.getLabel());
						}
					} else {
						continue;
					}
					// Every copied value is tagged with the vocabulary name as its source before
					// it is set on the target.
					PropertyValue p = mergeP.getValue();
					if (p.isMultivalue()) {
						p.valuesAsList().stream().forEach(v -> {
							BasePropertyValue.class.cast(v).setSource(vocabularyName);
						});
					} else {
						BasePropertyValue.class.cast(p).setSource(vocabularyName);
					}
					target.set(subPath, mergeP.getValue());
				}
			}
		}
	}

	/**
	 * Each list gets its index in the path, so prefix "address" with two lists gives "address[0]"
	 * and "address[1]".
	 */
	private void mergeAutofillPropertyLists(Entity target, List<PropertyList> propertyLists, String pathPrefix,
			List<AutofillPropertyDefinition> propertyFilter, String vocabularyName) {
		for (int i = 0; i < propertyLists.size(); i++) {
			mergeAutofillProperties(target, propertyLists.get(i).getProperties(), pathPrefix + "[" + i + "]",
					propertyFilter, vocabularyName);
		}

	}
}
