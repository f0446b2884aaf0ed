/*
 * Runs one import or validation pass of entities as a prototype-scoped Runnable whose inputs are
 * set through its setters before run is called. doImport reads entities from each URL or from the
 * inline body, adds template properties, applies value mappings, merges them with the current
 * definition and validates them, collecting one message list per entity in an ImportState. When
 * the source entity exists it also stamps source data on the entities and checks their external
 * identifiers. Unless validateOnly is set, importEntities saves an Import record and the entities.
 * The state is saved and then sent to listeners as a "result" property change, or as "error" when
 * run catches an exception.
 */
package de.sysaria.minf.registry.importer;

import am.ik.yavi.core.ConstraintViolations;

import de.sysaria.minf.registry.model.Import;
import de.sysaria.minf.registry.model.ImportState;
import de.sysaria.minf.registry.model.ValueMapping;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;
import de.sysaria.minf.registry.repository.ImportRepository;
import de.sysaria.minf.registry.repository.ImportResultRepository;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;
import de.sysaria.minf.registry.view.helper.EntityVocabularyHelper;
import de.sysaria.minf.registry.view.model.ValidationViolationMessage;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Component
@Scope("prototype")
@Data
@Slf4j
public class ImportRunner implements Runnable {

	@Autowired
	@Getter
	@Setter
	private EntityService entityService;
	
	@Autowired
	@Getter
	@Setter
	private ImportService importService;
	
	@Autowired
	@Getter
	@Setter
	private EntityDefinitionService entityDefService;
	
	@Autowired
    @Getter
	@Setter
    private EntityVocabularyHelper entityVocabularyHelper;
	
	@Autowired
	@Getter
	@Setter
	private MessageSource messageSource;
	
	@Autowired
	@Getter
	@Setter
	private ImportResultRepository importResultRepo;
	
	@Autowired
	@Getter
	@Setter
	private ImportRepository importRepo;
	
	@Value("${baseUrl}")
	@Getter
	@Setter
	private String baseUrl;
	
    /**
     * Listeners added through addPropertyChangeListener receive the finished ImportState as the
     * new value, with this runner as the event source.
     */
    @Getter
    @Setter
    private PropertyChangeSupport support = new PropertyChangeSupport(this);
    
    @Getter
    @Setter
    private Locale locale;
    
    /**
     * When true, the import type is recorded as validation only and importEntities is skipped, so
     * nothing but the ImportState is saved.
     */
    @Getter
    @Setter
	boolean validateOnly = false;
    
    /**
     * Copied onto every entity that importEntities saves.
     */
    @Getter
    @Setter
	boolean readOnly = true;
    
    @Getter
    @Setter
	private String sourceEntityId;
    
    @Getter
    @Setter
	private String template;
    
    @Getter
    @Setter
	private String format;
    
    @Getter
    @Setter
	private String body;
    
    @Getter
    @Setter
	private List<String> urls;
    
    @Getter
    @Setter
	private Instant creation;
    
    @Getter
    @Setter
	String userId;
    
    @Getter
    @Setter
	String definition;
    
    @Getter
    @Setter
	Map<String, ValueMapping> valueMap;
    
    @Getter
    @Setter
    ImportState result;
    
	// Adding the listener
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
	    this.support.addPropertyChangeListener(pcl);
	}
	
	@Override
	public void run() {
		try {
			doImport();
		} catch (Exception e) {
			log.error("Failed to run importer", e);
			// The state built so far is marked failed and sent under "error" rather than "result",
			// so listeners can tell the two outcomes apart.
			result.setFailed(true);
			support.firePropertyChange("error", null, result);
		}
	}
	
	public void doImport() throws IllegalArgumentException, MalformedURLException, IOException {
		result = new ImportState();
		result.setSourceEntityId(sourceEntityId);
		result.setImportType(this.validateOnly?ImportState.IMPORT_TYPES.VALIDATION_ONLY:ImportState.IMPORT_TYPES.IMPORT);
		result.setCreation(getCreation());
		// Done is set up front, so even the early return for an empty input reports a finished
		// state.
		result.setDone(true);
		
		Optional<Entity> source = entityService.findLatestByEntityId(sourceEntityId);
		
		List<Entity> entities = new ArrayList<Entity>();
		// A null or blank URL entry means the inline body is parsed instead, once per such entry;
		// format "JSON" selects JSON and any other value selects YAML.
		for (final String url : urls) {
			if(url!=null && !url.isBlank()) {
				entities.addAll(entityService.readEntitiesFromURL(new URL(url), definition));
			} else {
				if(format.equals("JSON")) {
					entities.addAll(entityService.readEntitiesFromJson(body, definition));
				} else {
					entities.addAll(entityService.readEntitiesFromYaml(body, definition));
				}
			}
		}
		// The list is created above and never null, so only the empty case applies; it is reported
		// and saved with no validation lists.
		if(entities==null || entities.isEmpty()) {
			support.firePropertyChange("result", null, result);
			importResultRepo.save(result);
			return;
		}
		// Template properties are appended to each entity's existing properties, not merged; an
		// unknown template id is silently ignored.
		if(template!=null) {
			Optional<Entity> templateEntity = entityService.findLatestByEntityId(this.getTemplate());
			if(templateEntity.isPresent()) {
				for(final Entity e: entities) {
					e.getProperties().addAll(templateEntity.get().getProperties());
				}
			}
		}
		result.setEntities(entities);
		entityService.applyValueMappings(result.getEntities(), this.valueMap);
		
		EntityDefinition ed = entityDefService.findCurrentByName(definition);
		// These lists, and the validation message lists below, run parallel to the entities: index
		// i always belongs to entities.get(i), which the external id check and the draft flags
		// passed to importEntities rely on.
		result.setUnknownPropertyLists(new ArrayList<>(result.getEntities().size()));
		result.setResolvedVocabularyEntries(new ArrayList<>(result.getEntities().size()));
	    for(final Entity e: result.getEntities()) {
	    	result.getResolvedVocabularyEntries().add(entityVocabularyHelper.resolveVocabularyEntries(e));
	    	result.getUnknownPropertyLists().add(PropertyDefinitionHelper.mergeWithDefinition(e, ed, true));
	    	entityService.autopopulateVocabularyData(e, ed);
	    }
		
	    result.setValidationMessageLists(new ArrayList<>(result.getEntities().size()));
	    // A definition whose validation cannot be configured is logged and the run continues
	    // without validation messages.
	    try {
			List<ConstraintViolations> violations = entityService.validateEntities(ed, result.getEntities());
			for(final ConstraintViolations v: violations) {
				List<ValidationViolationMessage> validationMessages = new ArrayList<ValidationViolationMessage>();
				if(!v.isValid()) {
					// Each violation becomes a message with a view label derived from the
					// constraint name, its key, the localized text for "validation.violation."
					// plus the key, and the last of its arguments.
					v.forEach(x -> {
						validationMessages.add(new ValidationViolationMessage(
								convertValidationConstraintNameToViewPropertyLabel(x.name()), 
								x.messageKey(), 
								messageSource.getMessage("validation.violation."+x.messageKey(), x.args(), locale),
								x.args()[x.args().length-1]));
					});
				}
				// Added even for valid entities, keeping exactly one list per entity.
				result.getValidationMessageLists().add(validationMessages);
			}
		} catch (ValidationConfigurationException e1) {
			log.error("Entity validation failed with ValidationConfigurationException", e1);
		}
	    
	    // Check external ids
		boolean idIssues = false;
		if(source.isPresent()) {
			// Only non-null identifiers are counted; for identifiers A, B, A the count for A is 2,
			// so entities 0 and 2 each get a not-unique message while entity 1 gets none.
			List<String> externalIdentifiers = entities.stream().map(Entity::getExternalIdentifier).filter(id -> id!= null).toList();
			
			for(int i=0; i<entities.size(); i++) {
				final Entity e = entities.get(i);
				e.setSourceEntityId(sourceEntityId);
				// The label comes from the source entity's "short_title" property value.
				e.setSourceLabel(source.get().get("short_title").getValue().asText());
				if(e.getExternalIdentifier()==null || e.getExternalIdentifier().isBlank()) {
					result.getValidationMessageLists().get(i).add(new ValidationViolationMessage(
							"_pid", 
							"extid.missing", 
							messageSource.getMessage("validation.violation.extid.missing", null, locale),
							null));
					idIssues = true;
				} else {
					if(externalIdentifiers.stream().filter(id -> id.equals(e.getExternalIdentifier())).count()>1) {
						result.getValidationMessageLists().get(i).add(new ValidationViolationMessage(
								"_pid", 
								"extid.not_unique", 
								messageSource.getMessage("validation.violation.extid.not_unique", null, locale),
								null));
						idIssues = true;
					}
				}
			}
		}
		result.setExternalIdIssues(idIssues);
		
	    // Any entity with at least one message, including the external id messages, is saved as a
	    // draft.
	    if(!validateOnly) {
	    	result.setIm(importEntities(
	    			result.getEntities(), 
	    			result.getValidationMessageLists()
	    					.stream().map(vl -> !vl.isEmpty())
	    					.toList(), ed, template));
	    }
		
	    importResultRepo.save(result);
	    support.firePropertyChange("result", null, result);
	}
	
	/**
	 * Saves the Import record before the loop so that its unique id can be set on every entity,
	 * then saves all entities in one call; isDraft must have one flag per entity.
	 */
	public Import importEntities (List<Entity> entities, List<Boolean> isDraft, EntityDefinition ed, String templateId) {
		Import im = new Import();
		im.setTemplateId(templateId);
		im.setUserUniqueId(userId);
		im.setCreationInstant(getCreation());
		im.setSourceEntityId(sourceEntityId);
		importRepo.save(im);
		
		for(int i=0; i<entities.size(); i++) {
			Entity e = entities.get(i);
			// Only entities stamped with a source in doImport and carrying a non-blank external
			// identifier can match an existing entity.
			if(e.getSourceEntityId() !=null && e.getExternalIdentifier()!=null && !e.getExternalIdentifier().isBlank()) {
				// May exist already
				Optional<Entity> eExist = entityService.findBySourceAndExternalIdentifier(
						ed, 
						e.getSourceEntityId(), 
						e.getExternalIdentifier());
				if(eExist.isPresent()) {
					// Taking over the existing entity id links the incoming entity to the entity
					// already stored for this definition, source and external identifier.
					e.setEntityId(eExist.get().getEntityId());
				}
			}
			
			e.setUserUniqueId(userId);
			e.setImportId(im.getUniqueId());
			e.setReadOnly(isReadOnly());
			e.setDraft(isDraft.get(i));
			entityService.setOrCreateRelatedEntities(e, ed);
		}
		entityService.saveAll(entities);
		return im;
	}
    
    /**
     * Drops name segments that begin with an underscore and rejoins the rest with dots, so
     * "address._pid.city" becomes "address.city" and "_pid" alone becomes an empty string.
     */
    private String convertValidationConstraintNameToViewPropertyLabel(final String name) {
    	final String [] nameParts = name.split("\\.");
    	final StringBuilder propertyLabelBuilder = new StringBuilder();
    	for(final String part: nameParts) {
    		// Do not include validation tokens like "_pid"
    		if(!part.startsWith("_")) {
    			if(!propertyLabelBuilder.isEmpty()) {
	    			propertyLabelBuilder.append(".");
	    		}
	    		propertyLabelBuilder.append(part);
    		}
    	}
    	return propertyLabelBuilder.toString();
    }
}
