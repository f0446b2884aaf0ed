/*
 * Base for entity view controllers that fills a Spring Model with what an entity edit page needs.
 * editEntity composes the entity's layers first, then builds the definition's property blocks
 * through PropertyViewItemCombiner, appends a read-only metadata block and adds one preview item
 * per layer. getMetadataBlock assembles ids with links under baseUrl, timestamps, users and the
 * version count. For compositing definitions it also adds the layer list from
 * getLayerHierarchyItem. Subclasses pass their navigation id to the constructor and use the
 * services injected here.
 */
package de.sysaria.minf.registry.view.controller.base;

import de.sysaria.minf.registry.config.WebConfig;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.PersistedUser;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.repository.EntityRelationDefinitionRepository;
import de.sysaria.minf.registry.repository.UserRepository;
import de.sysaria.minf.registry.service.EntityCompositingService;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;
import de.sysaria.minf.registry.view.controller.BaseViewController;
import de.sysaria.minf.registry.view.helper.PropertyPreviewHelper;
import de.sysaria.minf.registry.view.helper.PropertyViewItemCombiner;
import de.sysaria.minf.registry.view.model.EntityViewItem;
import de.sysaria.minf.registry.view.model.PropertyBlockViewItem;
import de.sysaria.minf.registry.view.model.PropertyViewItem;
import de.sysaria.minf.registry.view.model.SimplePropertyViewItem;
import de.sysaria.minf.registry.view.model.VocabularyPropertyViewItem;

import java.net.MalformedURLException;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;

public class BaseEntityViewController extends BaseViewController {
	private static final Logger log = LoggerFactory.getLogger(BaseEntityViewController.class);
	
	@Autowired
	protected EntityService entityService;
	
	@Autowired
	protected EntityDefinitionService entityDefinitionService;
	
	@Autowired
	protected EntityCompositingService compositingService;
	
	@Autowired
	protected PropertyViewItemCombiner propertyViewItemCombiner;
	
	@Autowired
	protected WebConfig webConfig;
	
	@Autowired
	protected EntityRelationDefinitionRepository relationDefinitionRepo;

	@Autowired
	private UserRepository userRepository;
	
	public BaseEntityViewController(String mainNavId) {
		super(mainNavId);		
	}
	
	protected String editEntity(Entity entity, EntityDefinition entityDefinition, Model model, Locale locale) {
		// Runs before anything else is read from the entity, so the property blocks and layer
		// previews below are built from the composed entity.
		compositingService.composeLayers(entity);
		
		model.addAttribute("entity", entity);
		model.addAttribute("def", entityDefinition);
		
		List<PropertyBlockViewItem> propViewItems = propertyViewItemCombiner.getForEntity(entityDefinition, entity);
		// The metadata block is appended after the definition's blocks, so it always comes last,
		// which requires the combiner to return a modifiable list.
		propViewItems.add(getMetadataBlock(entity, entityDefinition, locale));
		model.addAttribute("propBlockViewItems", propViewItems);
		
		if (entity.getLayers()!=null) {
			// Keyed by each layer's entity id in iteration order; two layers with the same entity
			// id would leave only the last one.
			var entityViewItems = new LinkedHashMap<String, EntityViewItem>();
			for (var eLayer : entity.getLayers().values()) {
				var vi = new EntityViewItem();
				vi.setEntityId(eLayer.getEntityId());
				vi.setUniqueId(eLayer.getUniqueId());
				vi.setSourceLabel(eLayer.getSourceLabel());
				// The definition's preview property list selects which of the layer's own
				// properties are shown in its preview.
				vi.setPreviewProperties(PropertyPreviewHelper.get().extractSubproperties(entityDefinition.getPreviewProperties(), eLayer.getProperties()));
				entityViewItems.put(eLayer.getEntityId(), vi);
			}
			model.addAttribute("layerEntityViewItems", entityViewItems);
		}

		return "entities/edit";
	}
	
	private PropertyBlockViewItem getMetadataBlock(Entity entity, EntityDefinition entityDefinition, Locale locale) {
		// Long date and medium time in the request locale, always rendered in the Europe/Berlin
		// zone, whatever the server's default zone is.
		var formatter = DateTimeFormatter
			    .ofLocalizedDateTime( FormatStyle.LONG, FormatStyle.MEDIUM )
			    .withLocale(locale)
			    .withZone( TimeZone.getTimeZone("Europe/Berlin").toZoneId() );
		
		PropertyBlockViewItem adminMetadataBlock = new PropertyBlockViewItem();
		adminMetadataBlock.setIdentifier("model.generic.metadata");
		adminMetadataBlock.setMessageCode("model.generic.metadata");

		List<PropertyViewItem> adminMetadataItems = new ArrayList<>();
		
		URL versionURL = null; 
		URL entityURL = null;
		try {
			// Example: unique id "v1" gives baseUrl followed by "entity/v1/"; the unique id links
			// this version, and the entity id links the entity across its versions.
			versionURL = new URL(baseUrl+"entity/" + entity.getUniqueId()+"/");
			entityURL = new URL(baseUrl+"entity/" + entity.getEntityId()+"/");
		} catch (MalformedURLException e) {
			log.error("Failed to build entity URLs", e);
		}
		adminMetadataItems.add(getMetadataItem("entity_id", new TextPropertyValue(entity.getEntityId(), null, entityURL.toString())));		
		adminMetadataItems.add(getMetadataItem("unique_id", new TextPropertyValue(entity.getUniqueId(), null , versionURL.toString()) ));
		
		if (entity.getNextVersionUniqueId()!=null) {
			// This link is concatenated as a plain string and is not parsed as a URL.
			adminMetadataItems.add(getMetadataItem("next_unique_id", new TextPropertyValue(entity.getNextVersionUniqueId(), null, baseUrl+"entity/" + entity.getNextVersionUniqueId()+"/") ));
		}
		
		if (entity.getCreationInstant()!=null) {
			// This is the creation time of this version; created_timestamp below comes from the
			// earliest version.
			adminMetadataItems.add(getMetadataItem("timestamp", new TextPropertyValue(formatter.format(entity.getCreationInstant()))));
		}
		
		Optional<PersistedUser> user = Optional.empty();
		if (entity.getUserUniqueId()!=null) {
			user = userRepository.findById(entity.getUserUniqueId());
			if (user.isPresent()) {
				adminMetadataItems.add(getMetadataItem("user", new TextPropertyValue(user.get().getUsername())));
			}
		}
		
		if (entity.getEntityId()!=null) {
			// The version count is narrowed from the service's return type to int.
			int versions = (int)entityService.countVersionsByEntityId(entity.getEntityId());
			// The earliest version supplies the original creation time and author.
			var initialEntity = entityService.findEarliestByEntityId(entity.getEntityId()).get();			
			adminMetadataItems.add(getMetadataItem("version_count", new IntegerPropertyValue(versions)));
			
			if (initialEntity.getCreationInstant()!=null) {				
				adminMetadataItems.add(getMetadataItem("created_timestamp", new TextPropertyValue(formatter.format(initialEntity.getCreationInstant()))));
			}
			if (initialEntity.getUserUniqueId()!=null) {	
				// The user loaded above is reused when the initial author is the same
				if ( entity.getUserUniqueId()==null || !initialEntity.getUserUniqueId().equals(entity.getUserUniqueId())) {
					user = userRepository.findById(initialEntity.getUserUniqueId());
				}
				if (user.isPresent()) {
					adminMetadataItems.add(getMetadataItem("initial_user", new TextPropertyValue(user.get().getUsername())));
				}
			}
		}
		
		// Only compositing definitions get the layer list.
		if (entityDefinition.isCompositing()) {
			adminMetadataItems.add(getLayerHierarchyItem(entity.getDefinitionName(), Optional.of(entity)));
		}
		
		adminMetadataBlock.setPropertyViewItems(adminMetadataItems);
		return adminMetadataBlock;
	}
	
	/**
	 * Builds a vocabulary item that lists an entity's layers by entity id. Its definition is
	 * strict, query-backed, entity-valued, multi-valued through the multiplicity entry "true", and
	 * uses definitionName as its vocabulary. For example, "person" gives the identifier
	 * "model.generic.layers.person". Candidates come from the primary entity definitions, and the
	 * "layerableOnly" query parameter narrows the lookup.
	 */
	protected VocabularyPropertyViewItem getLayerHierarchyItem(String definitionName, Optional<Entity> e) {
		String label = "_layers";
		String code = "model.generic.layers";
		
		var layerHierarchyPd = new VocabularyPropertyDefinition();
		layerHierarchyPd.setMessageCode(code);
		layerHierarchyPd.setName(label);
		layerHierarchyPd.setIdentifier(code+"."+definitionName);
		layerHierarchyPd.setStrict(true);
		layerHierarchyPd.setQuery(true);
		layerHierarchyPd.setEntity(true);
		
		var multiplicity = new ArrayList<String>();
		multiplicity.add("true");
		layerHierarchyPd.setMultiplicity(multiplicity);
		layerHierarchyPd.setVocabulary(definitionName);
		
		Property property = new PropertyImpl();
		property.setLabel(code);
		// With an empty Optional or no layer ids, the property keeps no value and the item is
		// shown empty.
		if (e.isPresent() && e.get().getLayersEntityIds()!=null) {
			// Each layer entity id becomes one TextPropertyValue in the list, in stream order.
			property.setValue(new PropertyValueList(e.get().getLayersEntityIds().stream().map(TextPropertyValue::new).toList()));
		}
		
		var viewItem = new VocabularyPropertyViewItem(layerHierarchyPd, property);
		viewItem.setEntityViewItems(propertyViewItemCombiner.getEntityViewItems(viewItem, getPrimaryEntityDefinitions()));
		viewItem.addQueryParam("layerableOnly");
		return viewItem;		
	}
	
	/**
	 * Wraps one value as a mandatory TEXT item; for example, label "user" gives
	 * "model.generic.metadata.user" as its message code, identifier and property label.
	 */
	private SimplePropertyViewItem getMetadataItem(String label, PropertyValue value) {
		String code = "model.generic.metadata."+label;
		SimplePropertyDefinition adminMetadataItemDefinition = new SimplePropertyDefinition();
		adminMetadataItemDefinition.setMessageCode(code);
		adminMetadataItemDefinition.setName(label);
		adminMetadataItemDefinition.setIdentifier(code);
		adminMetadataItemDefinition.setType(SimplePropertyDefinition.SIMPLE_TYPES.TEXT);
		adminMetadataItemDefinition.setMandatory(true);
		
		Property property = new PropertyImpl();
		property.setLabel(code);
		property.setValue(value);	
		
		SimplePropertyViewItem adminMetadataItem = new SimplePropertyViewItem(adminMetadataItemDefinition, property);
		// Metadata is shown for information only, so the item is marked read-only.
		adminMetadataItem.setReadonly(true);

		return adminMetadataItem;
	}
}
