/*
 * Builds view-model items that pair property definitions with an entity's property values for
 * display. Public entry points load the latest entity definitions, and the vocabulary definitions,
 * once per call. They pass these down to private overloads, together with a fresh map that caches
 * vocabulary entries by vocabulary name for that call. For each definition, the matching value is
 * found by label, and the item kind is chosen from the definition: vocabulary, hierarchical,
 * multilingual simple or plain simple. Hierarchical items recurse into each nested property list,
 * and composite values get one extra item per layer.
 */
package de.sysaria.minf.registry.view.helper;

import de.sysaria.minf.registry.model.CompositePropertyImpl;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.vocabulary.ValueVariant;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.VocabularyDefinitionService;
import de.sysaria.minf.registry.service.VocabularyEntryService;
import de.sysaria.minf.registry.view.model.EntityViewItem;
import de.sysaria.minf.registry.view.model.HierarchicalPropertyViewItem;
import de.sysaria.minf.registry.view.model.PropertyBlockViewItem;
import de.sysaria.minf.registry.view.model.PropertyViewItem;
import de.sysaria.minf.registry.view.model.SimplePropertyViewItem;
import de.sysaria.minf.registry.view.model.VocabularyPropertyViewItem;
import de.norlatro.minf.core.web.init.LocaleAwareInitializationService;
import de.norlatro.minf.core.web.localization.MessageSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PropertyViewItemCombiner {

	/**
	 * Vocabulary name answered without the vocabulary services: its entries are built from the
	 * latest non-system entity definitions, one entry per definition name.
	 */
	private static final String INTERNAL_VOCABULARY_IDENTIFIER_ENTITIES = "_entities";
	
	@Autowired private VocabularyDefinitionService vocabularyDefinitionService;
	@Autowired	private VocabularyEntryService vocabularyEntryService;
	@Autowired	private EntityRepository entityRepository;	
	@Autowired	private EntityDefinitionService entityDefinitionService;
	
	@Autowired	private MessageSource messageSource;
	@Autowired private LocaleAwareInitializationService initService;
	
	/**
	 * Returns one block item per property block, in block order; a null block list yields an empty
	 * list. The latest entity definitions are loaded once and shared by all blocks, but each block
	 * reloads vocabulary definitions and starts a new entry cache. entity must be non-null.
	 */
	public List<PropertyBlockViewItem> getForEntity(EntityDefinition entityDefinition, Entity entity) {
		if (entityDefinition.getPropertyBlocks()==null) {
			return new ArrayList<>(0);
		}
		
		List<PropertyBlockViewItem> blockViewItems = new ArrayList<>();
		PropertyBlockViewItem blockViewItem;
		final Collection<EntityDefinition> entityDefinitions = entityDefinitionService.findAllLatest();
		for (PropertyDefinitionBlock definitionBlock : entityDefinition.getPropertyBlocks()) {
			blockViewItem = new PropertyBlockViewItem();
			blockViewItem.setPropertyViewItems(getFromDefinitionAndEntity(definitionBlock.getProperties(), entityDefinitions, entity.getProperties()));
			blockViewItem.setName(definitionBlock.getName());
			blockViewItem.setIdentifier(definitionBlock.getIdentifier());
			blockViewItem.setMessageCode(definitionBlock.getMessageCode());
			blockViewItems.add(blockViewItem);
		}
		return blockViewItems;
	}
	
	/**
	 * Loads the latest entity definitions itself; a null definitions list yields an empty list.
	 */
	public List<PropertyViewItem> getFromDefinitionAndEntity(List<PropertyDefinition> definitions, List<Property> values) {
		final Collection<EntityDefinition> entityDefinitions = entityDefinitionService.findAllLatest();
		return getFromDefinitionAndEntity(definitions, entityDefinitions, values);
	}
	
	
	/**
	 * Loads entity and vocabulary definitions on every call, so calling it in a loop repeats those
	 * lookups.
	 */
	public PropertyViewItem getFromDefinitionAndEntity(PropertyDefinition definition, Property value) {
		final Collection<EntityDefinition> entityDefinitions = entityDefinitionService.findAllLatest();
		return getFromDefinitionAndEntity(definition, entityDefinitions, value);
	}
	
	/**
	 * Maps every value against the same definition, in value order, sharing one entry cache so
	 * each named vocabulary is fetched at most once. Unlike the list path, no layer items are
	 * added for composite values. values must be non-null, and the result from Stream.toList is
	 * unmodifiable.
	 */
	public List<PropertyViewItem> getFromDefinitionAndEntity(PropertyDefinition definition, List<Property> values) {
		final Collection<EntityDefinition> entityDefinitions = entityDefinitionService.findAllLatest();
		final List<VocabularyDefinition> vocabularyDefinitions = vocabularyDefinitionService.findAll();
		final Map<String, List<VocabularyEntry>> vocabularyEntryMap = new HashMap<>();		
		return values.stream().map(v -> getFromDefinitionAndEntityWithVocabularies(definition, v, vocabularyDefinitions, entityDefinitions, vocabularyEntryMap)).toList();
		
	}
		
	private List<PropertyViewItem> getFromDefinitionAndEntity(List<PropertyDefinition> definitions, Collection<EntityDefinition> entityDefinitions, List<Property> values) {
		if (definitions==null) {
			return new ArrayList<>(0);
		}
		final List<VocabularyDefinition> vocabularyDefinitions = vocabularyDefinitionService.findAll();
		final Map<String, List<VocabularyEntry>> vocabularyEntryMap = new HashMap<>();
		return getFromDefinitionAndEntityWithVocabularies(definitions, values, vocabularyDefinitions, entityDefinitions, vocabularyEntryMap);
	}
	
	private PropertyViewItem getFromDefinitionAndEntity(PropertyDefinition definition, Collection<EntityDefinition> entityDefinitions, Property value) {		
		List<VocabularyDefinition> vocabularyDefinitions = vocabularyDefinitionService.findAll();
		final Map<String, List<VocabularyEntry>> vocabularyEntryMap = new HashMap<>();		
		return getFromDefinitionAndEntityWithVocabularies(definition, value, vocabularyDefinitions, entityDefinitions, vocabularyEntryMap);
	}
	
	/**
	 * Yields exactly one item per definition, in definition order, even when no value matches;
	 * that item then carries a null property. The value is the first property whose label equals
	 * the definition name, so later duplicates are ignored. For example, definitions [title, year]
	 * and values [year=5] give a title item with no value and a year item holding 5. Every value
	 * must have a non-null label.
	 */
	private List<PropertyViewItem> getFromDefinitionAndEntityWithVocabularies(final List<PropertyDefinition> definitions, 
			final List<Property> values, final List<VocabularyDefinition> vocabularyDefinitions, final Collection<EntityDefinition> entityDefinitions, final Map<String, List<VocabularyEntry>> vocabularyEntryMap) {

		final List<PropertyViewItem> viewItems = new ArrayList<>((definitions==null ? 0 : definitions.size()));
		
		if (definitions!=null) {
			for (PropertyDefinition definition : definitions) {
				
				final Property value = (values==null ? null : values.stream().filter(v -> v.getLabel().equals(definition.getName())).findFirst().orElse(null));
				
				final PropertyViewItem vi = getFromDefinitionAndEntityWithVocabularies(definition, value, vocabularyDefinitions, entityDefinitions, vocabularyEntryMap);
				// Runs after the item is built, so layer handling applies to whichever item kind
				// was chosen.
				addLayerViewItems(vi, value, vocabularyDefinitions, entityDefinitions, vocabularyEntryMap);				
				viewItems.add(vi);
			}
		}
		return viewItems;
	}
	
	
	
	/**
	 * Only for composite values: replaces the item's layered items with a new map keyed by layer
	 * name. Each layer value is rendered with the composite's own definition, not the definition
	 * of the outer item, and layer items get no layers of their own. The cast requires composite
	 * properties to be CompositePropertyImpl.
	 */
	private void addLayerViewItems(PropertyViewItem vi, Property value, final List<VocabularyDefinition> vocabularyDefinitions, 
			final Collection<EntityDefinition> entityDefinitions, final Map<String, List<VocabularyEntry>> vocabularyEntryMap) {
		
		if (value!=null && value.isComposite()) {
			CompositePropertyImpl pComp = CompositePropertyImpl.class.cast(value);
			vi.setLayeredViewItems(new HashMap<>());
			for (Map.Entry<String, Property> pLayer : pComp.getLayeredPropertyMap().entrySet()) {					
				vi.getLayeredViewItems().put(
						pLayer.getKey(), getFromDefinitionAndEntityWithVocabularies(pComp.getDefinition(), pLayer.getValue(), vocabularyDefinitions, entityDefinitions, vocabularyEntryMap)
				);
			}
		}
	}

	/**
	 * Checks run in a fixed order: vocabulary, then hierarchical, then multilingual, else simple.
	 * A vocabulary definition that is also multilingual is therefore treated as vocabulary only.
	 * isAssignableFrom on the runtime class also matches subclasses.
	 */
	private PropertyViewItem getFromDefinitionAndEntityWithVocabularies(PropertyDefinition definition, Property value, 
			final List<VocabularyDefinition> vocabularyDefinitions, final Collection<EntityDefinition> entityDefinitions, final Map<String, List<VocabularyEntry>> vocabularyEntryMap) {
		
		if (VocabularyPropertyDefinition.class.isAssignableFrom(definition.getClass())) {
			final VocabularyPropertyViewItem vocabularyViewItem = new VocabularyPropertyViewItem(definition, value);
			processVocabularyDefinition(vocabularyViewItem, VocabularyPropertyDefinition.class.cast(definition).getVocabulary(), vocabularyDefinitions, entityDefinitions, vocabularyEntryMap, null);
			return vocabularyViewItem;
		} else if (HierarchicalPropertyDefinition.class.isAssignableFrom(definition.getClass())) {
			final HierarchicalPropertyViewItem hierarchicalViewItem = new HierarchicalPropertyViewItem(definition, value);
			processHierarchicalDefinition(hierarchicalViewItem, HierarchicalPropertyDefinition.class.cast(definition), value, vocabularyDefinitions, entityDefinitions, vocabularyEntryMap);
			return hierarchicalViewItem;
		} else if (definition.isMultilingual()) {
			// A throwaway vocabulary definition over "_language" drives the language selector, and
			// its identifier appends "#lang", so "title" becomes "title#lang". With no allowed
			// languages it is marked as a query and every entry is kept; otherwise entries are cut
			// to the allowed keys. allowedLanguages must be non-null.
			List<String> allowedLanguages = definition.getAllowedLanguages();
			VocabularyPropertyDefinition langPropertyDefinition = new VocabularyPropertyDefinition();
			langPropertyDefinition.setQuery(allowedLanguages.isEmpty());
			langPropertyDefinition.setVocabulary("_language");
			langPropertyDefinition.setStrict(true);
			langPropertyDefinition.setIdentifier(definition.getIdentifier()+"#lang");
			final VocabularyPropertyViewItem langVocabularyViewItem = new VocabularyPropertyViewItem(langPropertyDefinition, value);
			processVocabularyDefinition(langVocabularyViewItem, langPropertyDefinition.getVocabulary(), vocabularyDefinitions, entityDefinitions, vocabularyEntryMap, allowedLanguages);
			// The value item wraps the language selector item.
			return new SimplePropertyViewItem(definition, value, langVocabularyViewItem);
		} else {			
			return new SimplePropertyViewItem(definition, value);			
		}
	}
	
	/**
	 * Reads each property value as text, treats it as an entity id, and loads the latest version
	 * of those entities in one repository call. The map keeps repository order and is keyed by
	 * entity id, so an id returned twice keeps the later item. Preview properties are set only
	 * when an entity definition with the same name is in the given collection.
	 */
	public  Map<String, EntityViewItem> getEntityViewItems(
		VocabularyPropertyViewItem viewItem, final Collection<EntityDefinition> entityDefinitions
	) {
		Map<String, EntityViewItem> entityViewItems = new LinkedHashMap<>();
		this.entityRepository.findLatestByEntityIds(
			viewItem.getProperty().valuesAsList().stream().map(v -> v.asText()).toList()
		)
		.stream()
		.forEach(e -> {
			EntityViewItem vi = new EntityViewItem();
			vi.setEntityId(e.getEntityId());
			vi.setUniqueId(e.getUniqueId());
			vi.setSourceLabel(e.getSourceLabel());
			
			Optional<EntityDefinition> ed = entityDefinitions.stream().filter(def -> def.getName().equals(e.getDefinitionName())).findFirst();
			if (ed.isPresent()) {
				vi.setPreviewProperties(PropertyPreviewHelper.get().extractSubproperties(
					ed.get().getPreviewProperties(), 
					e.getProperties()
				));
			}
			
			entityViewItems.put(e.getEntityId(), vi);
		});
		return entityViewItems;
	}
	
	/**
	 * A null vocabulary name leaves the item untouched. An unknown name leaves it without a
	 * definition or entries. Entity vocabularies receive entity items instead of vocabulary
	 * entries.
	 */
	private void processVocabularyDefinition(VocabularyPropertyViewItem viewItem, String vocabulary, 
		final List<VocabularyDefinition> vocabularyDefinitions, final Collection<EntityDefinition> entityDefinitions, 
		final Map<String, List<VocabularyEntry>> vocabularyEntryMap, final List<String> allowedVocabularyKeys
	) {
		if (vocabulary == null) {
			return;
		}
		
		// The entity check comes first, so an entity vocabulary whose property is null falls
		// through to the name-based branches.
		if (viewItem.getDefinition().asVocabulary().isEntity() && viewItem.getProperty() != null) {			
			viewItem.setEntityViewItems(this.getEntityViewItems(viewItem, entityDefinitions));			
		
		} else if (vocabulary.equals(INTERNAL_VOCABULARY_IDENTIFIER_ENTITIES)) {
			final VocabularyDefinition internalVocabularyDefinition  = new VocabularyDefinition();			
			internalVocabularyDefinition.setName(INTERNAL_VOCABULARY_IDENTIFIER_ENTITIES);
			viewItem.setVocabularyDefinition(internalVocabularyDefinition);
			
			// The list is rebuilt on every call from freshly loaded definitions, not from the
			// passed collection, and allowed keys are not applied. Each entry has one variant per
			// configured locale code, holding the definition's message in that locale.
			viewItem.setVocabularyEntries(entityDefinitionService.findAllLatest().stream().filter(ed -> !ed.isSystem()).map(ed -> {
				var ve = new VocabularyEntry();
				ve.setKey(ed.getName());
				ve.setPrimaryValue(ed.getName());
				ve.setVariants(initService.getLocaleCodes().stream().map(c -> new ValueVariant(c, messageSource.getMessage(ed.getMessageCode(), null, Locale.forLanguageTag(c)))).toList());
				return ve;
			}).toList());
			vocabularyEntryMap.put(INTERNAL_VOCABULARY_IDENTIFIER_ENTITIES, viewItem.getVocabularyEntries());
		} else {
			// Exact name match among the definitions loaded for this call; the first match wins.
			final Optional<VocabularyDefinition> vocabularyDefinition = vocabularyDefinitions.stream().filter(vd -> vd.getName().equals(vocabulary)).findFirst();
			if (vocabularyDefinition.isPresent()) {
				viewItem.setVocabularyDefinition(vocabularyDefinition.get());
				// The cache is keyed by vocabulary name and holds the full list, before any key
				// filtering. Later lookups of the same vocabulary within this call start from that
				// list and make no repository call.
				if (vocabularyEntryMap.containsKey(vocabularyDefinition.get().getName())) {
					viewItem.setVocabularyEntries(getVocabularyEntries(vocabularyEntryMap.get(vocabularyDefinition.get().getName()), allowedVocabularyKeys));
				} else {
					// A null result from the entry service is cached as well and then passed on as
					// null entries.
					vocabularyEntryMap.put(vocabularyDefinition.get().getName(), vocabularyEntryService.findByDefinition(vocabularyDefinition.get().getName()));
					viewItem.setVocabularyEntries(getVocabularyEntries(vocabularyEntryMap.get(vocabularyDefinition.get().getName()), allowedVocabularyKeys));
				}
			}
		}
	}
	
	/**
	 * Returns availableEntries itself when there is nothing to filter: null entries, or null or
	 * empty keys. Otherwise it keeps entries whose key is allowed, in entry order. For example,
	 * entries [de, en, fr] with keys [fr, de] give [de, fr]. An allowed key with no matching entry
	 * adds nothing.
	 */
	private List<VocabularyEntry> getVocabularyEntries(List<VocabularyEntry> availableEntries, List<String> allowedVocabularyKeys) {
		if (availableEntries==null || allowedVocabularyKeys == null || allowedVocabularyKeys.isEmpty()) {
			return availableEntries;
		}
		return availableEntries.stream().filter(ve -> allowedVocabularyKeys.contains(ve.getKey())).toList();
	}

	/**
	 * Each PropertyList in the value becomes one row of items built from the child definitions,
	 * including layer items. Its preview row is the subset of that row whose definitions are in
	 * the preview list. A null value or a null list of rows gives empty lists rather than null.
	 * previewProperties must be non-null once any row exists.
	 */
	private void processHierarchicalDefinition(HierarchicalPropertyViewItem viewItem, HierarchicalPropertyDefinition definition, Property value, final List<VocabularyDefinition> vocabularyDefinitions, final Collection<EntityDefinition> entityDefinitions, final Map<String, List<VocabularyEntry>> vocabularyEntryMap) {		
		List<List<PropertyViewItem>> subitemList = new ArrayList<>();
		List<List<PropertyViewItem>> previewitemList = new ArrayList<>();

		List<PropertyDefinition> previewProperties = definition.getPreviewProperties();

		if (value!=null && value.getProperties()!=null) {
			for (PropertyList propertyList : value.getProperties()) {							
				List<PropertyViewItem> subitems = getFromDefinitionAndEntityWithVocabularies(definition.getProperties(), propertyList.getProperties(), vocabularyDefinitions, entityDefinitions, vocabularyEntryMap);
				
				// Flags can only be switched on here, so a readonly child stays readonly under an
				// editable parent.
				subitems.stream().forEach(s -> {
					// Ensure hierarchically the states (elements become readonly/layersOnly/composite if parent property is set readonly/layersOnly/composite)
					s.setReadonly(s.isReadonly() || viewItem.isReadonly());
					s.setLayersOnly(s.isLayersOnly() || viewItem.isLayersOnly());
					s.setComposite(s.isComposite() || viewItem.isComposite());
				});
				subitemList.add(subitems);
				
				// Matching relies on PropertyDefinition equality, and preview order follows the
				// child definitions, not the preview list.
				List<PropertyViewItem> previewitems = subitems.stream().filter(s -> previewProperties.contains(s.getDefinition())).toList();
				previewitemList.add(previewitems);			
			}
		}
		// Both lists are always set, even when empty.
		viewItem.setSubitems(subitemList);
		viewItem.setPreviewItems(previewitemList);		
	}

}
