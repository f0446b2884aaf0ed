/*
 * Exposes entities over REST under /api/v1/e: listing, lookup and search, creation or update from
 * JSON, YAML or form data, soft deletion, and validation or import from a source entity. Read
 * paths load entities through EntityService, load and compose their layers where needed, merge
 * them with their definition, and serialize them through getItems/getItem. Write paths share one
 * sequence: merge with the definition, autopopulate vocabulary, validate, merge again, resolve
 * related entities, then save when the entity is new and has content or when EntityDiffServiceImpl
 * reports changes. Import configures an ImportRunner bean taken from the application context that
 * Spring supplies through setApplicationContext. It checks every source URL with a HEAD request,
 * then starts the import asynchronously and returns a state link.
 */
package de.sysaria.minf.registry.controller;

import am.ik.yavi.core.ConstraintViolations;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.sysaria.minf.core.rest.controller.BaseRestController;
import de.sysaria.minf.core.rest.exception.ApiExecutionException;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.core.rest.model.ErrorRestResponse;
import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.core.rest.model.RestActionResponse;
import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestItemsResponse;
import de.sysaria.minf.core.rest.model.RestResponse;
import de.sysaria.minf.registry.config.WebConfig;
import de.sysaria.minf.registry.importer.ImportRunner;
import de.sysaria.minf.registry.importer.ImportService;
import de.sysaria.minf.registry.model.ConfigurableEntity;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.CachedEntity;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.entity.PreviewProperty;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;
import de.sysaria.minf.registry.repository.ValueMappingRepository;
import de.sysaria.minf.registry.service.EntityCompositingService;
import de.sysaria.minf.registry.service.EntityCompositingServiceImpl;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;
import de.sysaria.minf.registry.versioning.EntityDiffServiceImpl;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelperService;
import de.sysaria.minf.registry.view.helper.PropertyPreviewHelper;
import de.sysaria.minf.registry.view.model.EntityViewItem;
import de.sysaria.minf.registry.view.model.ValidationViolationMessage;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.javers.core.diff.Diff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpStatus;
import org.springframework.util.StopWatch;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Entities", description = "Methods for reading and writing entities.")
@RestController
@RequestMapping("/api/v1/e")
public class EntityController extends BaseRestController implements ApplicationContextAware {

	private final static Logger log = LoggerFactory.getLogger(EntityController.class);

	@Autowired
	private EntityDefinitionService entityDefService;
	@Autowired
	private PropertyDefinitionHelperService propertyDefinitionHelperService;
	@Autowired
	private EntityService entityService;
	@Autowired
	private ImportService importService;
	@Autowired
	private EntityDiffServiceImpl entityDiffServiceImpl;
	@Autowired
	private EntityCompositingService compositingService;
	@Autowired
	private ValueMappingRepository valueMappingRepository;

	@Autowired
	private WebConfig webConfig;
	/**
	 * Used only to parse YAML request bodies into a tree, which postYaml turns back into JSON
	 * text.
	 */
	@Autowired
	@Qualifier("yamlMapper")
	private ObjectMapper yamlMapper;

	/**
	 * Set by Spring through setApplicationContext before requests are served; each import request
	 * uses it to look up an ImportRunner bean.
	 */
	private ApplicationContext appContext;

	/**
	 * Default constructor.
	 */
	public EntityController() {
		// Passes the same base path as the class-level request mapping to the superclass.
		super("/api/v1/e");
	}

	@Override
	public void setApplicationContext(ApplicationContext appContext) throws BeansException {
		this.appContext = appContext;
	}

	// -------------------- GET --------------------

	@GetMapping({ "", "/" })
	public RestItemsResponse get(HttpServletRequest request, Locale locale) {
		RestItemsResponse response = new RestItemsResponse();
		// Returns the latest version of every entity. Each one is merged with its definition
		// before serialization, and the links are built from the request URL.
		Collection<Entity> entities = entityService.findAllLatest();
		propertyDefinitionHelperService.mergeWithDefinition(entities, true);
		response.setSize(entities.size());
		response.setLinks(getLinks(request.getRequestURL().toString()));
		response.setItems(getItems(entities));
		return response;
	}

	@GetMapping("/{id}")
	public Entity get(@PathVariable("id") String id, Locale locale) {
		// The path value is first treated as an entity id, which yields the latest version. Only
		// when that finds nothing is it looked up as the unique id of one stored record through
		// findById.
		Optional<Entity> entity = entityService.findLatestByEntityId(id);
		if (entity.isEmpty()) {
			entity = entityService.findById(id);
		}
		if (entity.isPresent()) {
			// Layers are loaded before composeLayers combines them. Merging with the definition
			// comes last, so it sees the composed properties.
			entityService.loadLayers(entity.get());
			compositingService.composeLayers(entity.get());
			propertyDefinitionHelperService.mergeWithDefinition(entity.get(), true);
			return entity.get();
		} else {
			// When neither lookup matches, the method returns null instead of throwing a not-found
			// exception.
			return null;
		}
	}

	@GetMapping("/{name}/")
	public RestItemsResponse getByDefinition(
			@PathVariable("name") String name,
			@RequestParam(name = "includeDrafts", defaultValue = "false") boolean includeDrafts,
			@RequestParam(name = "ui", defaultValue = "false") boolean ui,
			@RequestParam(name = "lang", required = false) String lang,
			HttpServletRequest request, Locale locale) {

		// Times two named phases, the initial query and the layer, merge and serialization work,
		// and logs them at debug level at the end.
		StopWatch sw = new StopWatch();
		sw.start("initial loading");
		RestItemsResponse response = new RestItemsResponse();

		// Drafts are included when the caller is authenticated or when includeDrafts=true is
		// passed.
		Collection<Entity> entities = entityService.findLatestByDefinition(name, authInfoHelper.getAuth().isAuth() || includeDrafts);
		sw.stop();

		sw.start("further loading");
		// Collects every entity id that some entity in the result lists as a layer. For example,
		// if A lists B among its layers, B is dropped below and only A is returned.
		List<String> entityIds = entities.stream()
				.filter(e -> e.getLayersEntityIds() != null)
				.flatMap(e -> e.getLayersEntityIds().stream()).toList();
		// The filter scans the entityIds list linearly once per entity.
		entities = entities.stream().filter(e -> !entityIds.contains(e.getEntityId())).toList();
		// Layers are loaded and composed only for the entities that remain after the filter.
		entityService.loadLayers(entities);
		compositingService.composeLayers(entities);
		propertyDefinitionHelperService.mergeWithDefinition(entities, true);
		response.setSize(entities.size());
		response.setLinks(getLinks(request.getRequestURL().toString()));

		if (lang != null) {
			// Only the part of lang before an underscore is kept, so lang=de_DE becomes the tag
			// de, and getISO3Language then gives deu.
			final Locale l = Locale.forLanguageTag(lang.contains("_") ? lang.substring(0, lang.indexOf("_")) : lang);
			response.setItems(getItems(entities.stream().map(e -> {
				// Each entity is wrapped in a ConfigurableEntity that carries the three-letter
				// language code. When the entity has cached related entities, the wrapper also
				// gets a map from each related entity id to a display string built from its cached
				// properties in that locale.
				final ConfigurableEntity confE = new ConfigurableEntity(e);
				confE.setLang(l.getISO3Language());
				if (e.getRelatedEntityCache() != null && !e.getRelatedEntityCache().isEmpty()) {
					confE.setEntityDisplayStrings(new HashMap<String, String>());
					for (CachedEntity relEntity : e.getRelatedEntityCache().values()) {
						String displayString = PropertyPreviewHelper.get().getDisplayString(
								relEntity.getCachedProperties(), relEntity.getEntityId(), l);
						confE.getEntityDisplayStrings().put(relEntity.getEntityId(), displayString);
					}
				}
				return confE;
			}).toList()));
		} else {
			// Without lang, the entities are serialized as they are, with no display strings.
			response.setItems(getItems(entities));
		}

		sw.stop();
		log.debug("Loading and serializing entities took " + sw.prettyPrint());
		return response;
	}

	/**
	 * Delegates to the base implementation. The four-argument getItem overload further down is the
	 * one searchEntries and getEntry use.
	 */
	@Override
	protected <T extends Identifiable> ObjectNode getItem(T item) {
		return super.getItem(item);
	}

	@PostMapping("/{name}/search")
	public RestItemsResponse searchEntries(
			@PathVariable("name") String name,
			@RequestBody(required = false) JsonNode body,
			@RequestParam(name = "ui", defaultValue = "false") boolean ui,
			@RequestParam(name = "flags", required = false) List<String> flags,
			HttpServletRequest request,
			Locale locale) throws ApiExecutionException {

		RestItemsResponse response = new RestItemsResponse();
		// A missing body, a missing query field, or a query whose text is empty is rejected before
		// any definition lookup.
		if (body == null || !body.has("query") || body.get("query").asText().isEmpty()) {
			throw new ApiExecutionException("No query provided");
		} else {
			EntityDefinition ed = entityDefService.findCurrentByName(name);
			Collection<Entity> entities = new ArrayList<>();
			// With the flag layerableOnly, only the query search runs, with true as its last
			// argument. Otherwise autoquery results are added first, when the definition has
			// autoquery properties, followed by query results searched with false.
			if (flags != null && flags.contains("layerableOnly")) {
				entityService.addAllNotContainingIdentifier(ed, entities,
						entityService.findLatestByDefinitionAndQuery(name, body.get("query").asText(), true)
				);
			} else {
				if (ed.hasAutoqueryProperties()) {
					entityService.addAllNotContainingIdentifier(ed, entities,
							entityService.createEntitiesByAutoquery(name, body.get("query").asText()));
				}
				entityService.addAllNotContainingIdentifier(ed, entities,
						entityService.findLatestByDefinitionAndQuery(name, body.get("query").asText(), false));
			}
			propertyDefinitionHelperService.mergeWithDefinition(entities, true);
			response.setSize(entities.size());
			response.setLinks(getLinks(request.getRequestURL().toString()));
			// && binds tighter than ||, so view items are added when the body's ui field is true
			// or when the ui request parameter is true.
			response.setItems(getItems(entities, ed,
					body.has("ui") && body.get("ui").asBoolean() || ui, locale));
		}
		return response;
	}

	@PostMapping("/{name}/get")
	public RestItemResponse getEntry(
			@PathVariable("name") String name,
			@RequestBody(required = false) JsonNode body,
			HttpServletRequest request,
			Locale locale) throws ApiItemNotFoundException, ApiExecutionException {

		RestItemResponse response = new RestItemResponse();
		String entityId = null;
		String uniqueId = null;
		// entityId takes precedence. uniqueId is read only when entityId is absent or empty, and
		// the request fails when both are missing.
		if (body == null || !body.has("entityId") || body.get("entityId").asText().isEmpty()) {
			if (body == null || !body.has("uniqueId") || body.get("uniqueId").asText().isEmpty()) {
				throw new ApiExecutionException("Neither EntityId or UniqueId provided");
			} else {
				uniqueId = body.get("uniqueId").asText();
			}
		} else {
			entityId = body.get("entityId").asText();
		}
		Optional<Entity> entity;
		// An entityId resolves to its latest version, while a uniqueId goes through findById.
		if (entityId != null) {
			entity = entityService.findLatestByEntityId(entityId);
		} else {
			entity = entityService.findById(uniqueId);
		}

		if (entity.isEmpty()) {
			// The not-found exception names whichever identifier was used for the lookup.
			throw new ApiItemNotFoundException("entity",
					entityId == null ? uniqueId : entityId);
		} else {
			// The name path variable only selects the definition used for view items. The lookup
			// itself ignores it.
			EntityDefinition ed = entityDefService.findCurrentByName(name);
			propertyDefinitionHelperService.mergeWithDefinition(entity.get(), true);
			response.setLinks(getLinks(request.getRequestURL().toString()));
			response.setItem(getItem(entity.get(), ed,
					body.has("ui") && body.get("ui").asBoolean(), locale));
		}
		return response;
	}

	// -------------------- POST --------------------

	@PostMapping(value = { "/", "/{entityId}" }, consumes = { "application/x-yaml", "text/yaml" })
	public RestResponse postYaml(@RequestBody String data, Locale locale)
			throws JsonMappingException, JsonProcessingException {
		log.debug("yaml posted");
		// The YAML tree is written out as JSON text and handed to postJson, so both content types
		// share one processing path.
		return postJson(jsonMapper.writeValueAsString(yamlMapper.readTree(data)), locale);
	}

	@PostMapping(value = { "/", "/{entityId}" }, consumes = { "application/json" })
	public RestResponse postJson(@RequestBody String data, Locale locale) throws JsonMappingException, JsonProcessingException {
		// A definition is looked up in this map first and otherwise fetched from entityDefService.
		Map<String, EntityDefinition> entityDefinitionMap = new HashMap<>();
		JsonNode n = jsonMapper.readTree(data);
		// A JSON array is processed element by element. Any other node is deserialized as a single
		// entity.
		if (n.isArray()) {
			for (JsonNode n1 : n) {
				Entity e = jsonMapper.treeToValue(n1, Entity.class);
				// Array elements without a definition name skip every step except the log line.
				if (e.getDefinitionName() != null) {
					//fetch entity definition
					EntityDefinition ed;
					if (entityDefinitionMap.containsKey(e.getDefinitionName())) {
						ed = entityDefinitionMap.get(e.getDefinitionName());
					} else {
						ed = entityDefService.findCurrentByName(e.getDefinitionName());
					}
					// The first merge (false) runs before vocabulary autopopulation and
					// validation. The second merge (true) runs after validation and before related
					// entities are resolved.
					PropertyDefinitionHelper.mergeWithDefinition(e, ed, false);
					//autopopulate vocabulary
					entityService.autopopulateVocabularyData(e, ed);
					//validate
					try {
						// An invalid entity is marked as a draft instead of being rejected. A
						// ValidationConfigurationException is only logged, leaving the draft and
						// valid flags as they were deserialized.
						ConstraintViolations violations = entityService.validateEntity(ed, e);
						if (!violations.isValid()) {
							e.setDraft(true);
						} else {
							e.setValid(violations.isValid());
						}
					} catch (ValidationConfigurationException e1) {
						log.error("Entity validation failed with ValidationConfigurationException", e1);
					}
					PropertyDefinitionHelper.mergeWithDefinition(e, ed, true);
					//findOrCreateRelatedEntities
					entityService.setOrCreateRelatedEntities(e, ed);
					//save
					if (e.getEntityId() == null && ((e.getProperties() != null && !e.getProperties().isEmpty())
							|| (e.getLayersEntityIds() != null && !e.getLayersEntityIds().isEmpty()))) {
						entityService.save(e);
					} else if (e.getEntityId() == null) {
					}
					// An entity is also saved when the diff reports changes.
					Diff diff = entityDiffServiceImpl.getChanges(e);
					if (diff.hasChanges()) {
						entityService.save(e);
					}
				}
				log.info(e.getDefinitionName());
			}
		} else {
			// The single-entity path runs the same steps as the array path, but without the check
			// for a definition name.
			Entity e = jsonMapper.treeToValue(n, Entity.class);
			//fetch entity definition
			EntityDefinition ed;
			if (entityDefinitionMap.containsKey(e.getDefinitionName())) {
				ed = entityDefinitionMap.get(e.getDefinitionName());
			} else {
				ed = entityDefService.findCurrentByName(e.getDefinitionName());
			}
			PropertyDefinitionHelper.mergeWithDefinition(e, ed, false);
			//autopopulate vocabulary
			entityService.autopopulateVocabularyData(e, ed);
			//validate
			try {
				ConstraintViolations violations = entityService.validateEntity(ed, e);
				if (!violations.isValid()) {
					e.setDraft(true);
				} else {
					e.setValid(violations.isValid());
				}
			} catch (ValidationConfigurationException e1) {
				log.error("Entity validation failed with ValidationConfigurationException", e1);
			}
			PropertyDefinitionHelper.mergeWithDefinition(e, ed, true);
			//findOrCreateRelatedEntities
			entityService.setOrCreateRelatedEntities(e, ed);
			//save
			if (e.getEntityId() == null && ((e.getProperties() != null && !e.getProperties().isEmpty())
					|| (e.getLayersEntityIds() != null && !e.getLayersEntityIds().isEmpty()))) {
				entityService.save(e);
			} else if (e.getEntityId() == null) {
			}
			Diff diff = entityDiffServiceImpl.getChanges(e);
			if (diff.hasChanges()) {
				entityService.save(e);
			}
		}
		return null;
	}

	@PostMapping(value = { "/submitFormData", "/submitFormData/{entityId}" }, consumes = { "application/json" })
	public RestResponse postEntityForm(
			@PathVariable(required = false, value = "entityId") String entityId,
			@RequestBody JsonNode formData, HttpServletRequest req, HttpServletResponse resp, Locale locale)
					throws ValidationConfigurationException, ApiExecutionException {

		// Each header flag is true only when the header is present with exactly the value true.
		// Any other value, including TRUE, counts as false.
		boolean validateOnly = req.getHeader("Entity-Validate-Only") != null
				&& req.getHeader("Entity-Validate-Only").equals("true");
		boolean saveDraft = req.getHeader("Entity-Save-Draft") != null
				&& req.getHeader("Entity-Save-Draft").equals("true");
		boolean savePublished = req.getHeader("Entity-Save-Published") != null
				&& req.getHeader("Entity-Save-Published").equals("true");
		boolean copyAsTemplate = req.getHeader("Entity-Save-Template") != null
				&& req.getHeader("Entity-Save-Template").equals("true");

		// prepareEntity receives the definition name taken from the _entity field of the form
		// data, together with the template, draft and published flags.
		Entity e = entityService.prepareEntity(entityId,
				getEntityDefinitionFromDataArray(formData), copyAsTemplate, saveDraft, savePublished);

		EntityDefinition ed = entityDefService.findCurrentByName(e.getDefinitionName());

		// Only definitions that allow local creation accept form submissions. Any other definition
		// raises ApiExecutionException.
		if (ed.isLocalCreation()) {
			PropertyDefinitionHelper.mergeWithDefinition(e, ed, false);
			entityService.fillEntityFromDataArray(e, formData);
			// Merging again after fillEntityFromDataArray means properties set from the form are
			// also combined with the definition before vocabulary autopopulation.
			PropertyDefinitionHelper.mergeWithDefinition(e, ed, false);
			entityService.autopopulateVocabularyData(e, ed);

			// For compositing definitions, layers are loaded and composed in PERSISTING mode
			// before validation, so validation sees the composed values.
			if (ed.isCompositing()) {
				entityService.loadLayers(e);
				compositingService.composeLayers(e, EntityCompositingServiceImpl.CompositionMode.PERSISTING);
			}

			//check data
			if (validateOnly || e.isPublished()) {
				try {
					ConstraintViolations violations = entityService.validateEntity(ed, e);
					if (!violations.isValid()) {
						return buildValidationFailedResponse(violations, req, resp, locale);
					} else if (validateOnly) {
						return buildItemResponse(RestResponse.ApiActions.VALIDATED, e);
					} else {
						e.setValid(violations.isValid());
					}
				} catch (ValidationConfigurationException e1) {
					log.error("Entity validation failed with ValidationConfigurationException", e1);
					// Unlike postJson, a configuration error here is rethrown and fails the
					// request.
					throw e1;
				}
			}

			PropertyDefinitionHelper.mergeWithDefinition(e, ed, true);
			entityService.setOrCreateRelatedEntities(e, ed);

			// Layers are removed before saving, whether or not the definition composites.
			compositingService.removeLayers(e);
			//save
			if (e.getEntityId() == null && ((e.getProperties() != null && !e.getProperties().isEmpty())
					|| (e.getLayersEntityIds() != null && !e.getLayersEntityIds().isEmpty()))) {
				return buildItemResponse(RestResponse.ApiActions.CREATED, entityService.save(e));
			} else if (e.getEntityId() == null) {
				return buildItemResponse(RestResponse.ApiActions.UNCHANGED, e);
			} else {
				Diff diff = entityDiffServiceImpl.getChanges(e);
				if (diff.hasChanges()) {
					log.info("Entity changed: {}", diff.prettyPrint());
					return buildItemResponse(RestResponse.ApiActions.UPDATED, entityService.save(e));
				} else {
					return buildItemResponse(RestResponse.ApiActions.UNCHANGED, e);
				}
			}
		} else {
			throw new ApiExecutionException("Entity definition defined as localCreation: false -> no local entries");
		}
	}

	@DeleteMapping("/{entityId}")
	public RestResponse deleteEntity(
			@PathVariable(required = false, value = "entityId") String entityId,
			HttpServletResponse resp, Locale locale) {

		// Deletion is soft: the latest version is merged with its definition, flagged as deleted
		// and saved again. DELETED is returned even when no entity matched.
		Optional<Entity> eExist = entityService.findLatestByEntityId(entityId);
		if (eExist.isPresent()) {
			propertyDefinitionHelperService.mergeWithDefinition(eExist.get(), true);
			eExist.get().setDeleted(true);
			entityService.save(eExist.get());
		}
		log.debug(entityId);
		RestItemResponse response = new RestItemResponse();
		response.setAction(RestResponse.ApiActions.DELETED);
		return response;
	}

	// -------------------- VALIDATION --------------------

	@PostMapping(value = "/{name}/validate", consumes = { "application/json" })
	public RestResponse validateEntities(
			@PathVariable("name") String name,
			@RequestBody String body,
			HttpServletRequest req,
			HttpServletResponse resp,
			Locale locale) throws JsonProcessingException, ValidationConfigurationException,
			UnsupportedEncodingException, URISyntaxException {
		// Runs the shared import path with validateOnly set to true.
		return validateOrImportEntities(name, body, req, resp, locale, true);
	}

	@PostMapping(value = "/{name}/import", consumes = { "application/json" })
	public RestResponse importEntities(
			@PathVariable("name") String name,
			@RequestBody String body,
			HttpServletRequest req,
			HttpServletResponse resp,
			Locale locale) throws ValidationConfigurationException,
			JsonMappingException, JsonProcessingException, UnsupportedEncodingException, URISyntaxException {
		// Runs the shared import path with validateOnly set to false.
		return validateOrImportEntities(name, body, req, resp, locale, false);
	}

	private RestResponse validateOrImportEntities(
			String name, String envelope,
			HttpServletRequest req, HttpServletResponse resp,
			Locale locale,
			boolean validateOnly) throws JsonMappingException, JsonProcessingException, UnsupportedEncodingException, URISyntaxException {

		// The body is a JSON envelope that must name a source entity through sourceEntityId.
		JsonNode n = jsonMapper.readTree(envelope);
		// asText never returns null for a present field, so only an absent field leads to the
		// source_id_missing response.
		String sourceEntityId =  n.has("sourceEntityId") ? n.get("sourceEntityId").asText() : null;
		if (sourceEntityId == null) {
			return buildFailedWithExceptionResponse( "source", "source_id_missing",
					messageSource.getMessage("view.import.messages.source_id_missing", null, locale), null, req, resp, locale);
		} else {
			Optional<Entity> source = entityService.findLatestByEntityId(sourceEntityId);
			if (source.isEmpty()) {
				// An unknown source id gives a 404 response with the source_not_found detail.
				return buildFailedWithExceptionResponse(HttpStatus.NOT_FOUND, "source", "source_not_found",
						messageSource.getMessage("view.import.messages.source_not_found", null, locale), null, req, resp, locale);
			} else {
				// The runner is configured from the source entity's format property, the
				// validate-only flag, the target definition name, the current user id, read-only
				// mode, the source id and the current time.
				ImportRunner ir = appContext.getBean(ImportRunner.class);
				ir.setFormat(source.get().get("format").getValue().asText());
				ir.setValidateOnly(validateOnly);
				ir.setDefinition(name);
				ir.setUserId(authInfoHelper.getUserId());
				ir.setReadOnly(true);
				ir.setSourceEntityId(sourceEntityId);
				ir.setCreation(Instant.now());

				// The template is optional and is set only when the property exists and is not
				// missing.
				Property pTemplate = source.get().get("template");
				if (pTemplate != null && !pTemplate.isMissing()) {
					ir.setTemplate(pTemplate.getValue().asText());
				}

				//check URLs, so we immediately return errors instead of silent failures
				Property pUrl = source.get().get("url");
				// At least one url value is required, otherwise the response is url_missing with
				// status 400. Null or blank values are skipped without error.
				if (pUrl != null && !pUrl.valuesAsList().isEmpty()) {
					ir.setUrls(new ArrayList<>());
					for (PropertyValue pvUrl : pUrl.valuesAsList()) {
						if (pvUrl != null && !pvUrl.asText().isBlank()) {
							try {
								//check availability, fail if not available (HTTP response != [200-399])
								URL u = new URL(pvUrl.asText());
								// Each URL is probed with a HEAD request that follows redirects. A
								// status outside 200–399 is answered with that same status, so a
								// remote 404 makes this request answer 404.
								HttpURLConnection huc = (HttpURLConnection) u.openConnection();
								huc.setRequestMethod("HEAD");
								huc.setInstanceFollowRedirects(true);
								huc.connect();
								int code = huc.getResponseCode();
								if (code < 200 || code >= 400) {
									return buildFailedWithExceptionResponse(HttpStatus.valueOf(code),
											messageSource.getMessage("view.import.messages.url_invalid", null, locale),
											null, req, resp, locale);
								} else {
									// Only URLs that pass the check are handed to the runner.
									ir.getUrls().add(pvUrl.asText());
								}
							} catch (MalformedURLException e) {
								return buildFailedWithExceptionResponse("import-data-url", "import-data-url",
										messageSource.getMessage("view.import.messages.url_invalid", null, locale), e, req, resp, locale);
							} catch (IOException e) {
								return buildFailedWithExceptionResponse(HttpStatus.BAD_REQUEST,
										messageSource.getMessage("view.import.messages.url_invalid", null, locale)
												+ ": " + e.getLocalizedMessage(),
										null, req, resp, locale);
							}
						}
					}
				} else {
					return buildFailedWithExceptionResponse("source", "url_missing",
							messageSource.getMessage("view.import.messages.url_missing", null, locale), null, req, resp, locale);
				}

				//find mappings for source
				ir.setValueMap(valueMappingRepository.findBySourceEntityId(sourceEntityId).stream()
						.collect(Collectors.toMap(vm -> vm.getValue(), vm -> vm)));

				// The import runs asynchronously, and the response returns at once with STARTED
				// and a link to the import state built from the source entity id.
				importService.importAsync(ir);

				return new RestActionResponse(RestActionResponse.ApiActionStatus.STARTED,
					webConfig.getBaseUrlObj().getAbsoluteUrl("/api/v1/imports/state/source/%s", new String[] { sourceEntityId }));
			}
		}
	}

	// -------------------- HELPERS --------------------

	private String getEntityDefinitionFromDataArray(JsonNode formData) {
		// Scans the form data array for the element whose name is _entity and returns its value,
		// or null when there is none.
		for (JsonNode fieldNode : formData) {
			if (fieldNode.get("name").asText().equals("_entity")) {
				return fieldNode.get("value").asText();
			}
		}
		return null;
	}

	private RestItemResponse buildItemResponse(RestResponse.ApiActions action, Entity e) {
		// The entity is converted to a JSON tree and returned as the item, together with the
		// action performed.
		RestItemResponse response = new RestItemResponse();
		response.setAction(action);
		response.setItem(jsonMapper.valueToTree(e));
		return response;
	}

	private ErrorRestResponse buildValidationFailedResponse(ConstraintViolations violations,
			HttpServletRequest req, HttpServletResponse resp, Locale locale) {
		// The error body carries status 400, a localized summary and the request URL.
		ErrorRestResponse response = new ErrorRestResponse(HttpStatus.BAD_REQUEST.value(),
				messageSource.getMessage("view.import.messages.validation_result_invalid", null, locale),
				req.getRequestURL().toString());
		List<ValidationViolationMessage> validationMessages = new ArrayList<ValidationViolationMessage>();
		// Each violation becomes one message with its property path stripped of underscore
		// segments, its message key, the localized text for validation.violation plus that key,
		// and its last argument.
		violations.forEach(x -> validationMessages.add(
				new ValidationViolationMessage(
					convertValidationConstraintNameToViewPropertyLabel(x.name()), x.messageKey(),
					messageSource.getMessage("validation.violation." + x.messageKey(), x.args(), locale),
					x.args()[x.args().length - 1]
			)));
		response.setErrorDetails(jsonMapper.valueToTree(validationMessages));
		// Sets the servlet status so the HTTP status matches the 400 in the body.
		resp.setStatus(HttpStatus.BAD_REQUEST.value());
		return response;
	}

	/**
	 * Takes an explicit status but no name or key, so no detail list is attached.
	 */
	private ErrorRestResponse buildFailedWithExceptionResponse(HttpStatus code, String message, Exception ex,
			HttpServletRequest req, HttpServletResponse resp, Locale locale) {
		return buildFailedWithExceptionResponse(code, null, null, message, ex, req, resp, locale);
	}

	/**
	 * Defaults the status to 400 (BAD_REQUEST).
	 */
	private ErrorRestResponse buildFailedWithExceptionResponse(String name, String key, String message, Exception ex,
			HttpServletRequest req, HttpServletResponse resp, Locale locale) {
		return buildFailedWithExceptionResponse(HttpStatus.BAD_REQUEST, name, key, message, ex, req, resp, locale);
	}

	private ErrorRestResponse buildFailedWithExceptionResponse(HttpStatus code, String name, String key,
			String message, Exception ex, HttpServletRequest req, HttpServletResponse resp, Locale locale) {
		ErrorRestResponse response = new ErrorRestResponse(code.value(), message, req.getRequestURL().toString());
		// Details are attached only when a name or key is given. Their text is the exception's
		// localized message, or a generic localized message when no exception is passed.
		if (name != null || key != null) {
			List<ValidationViolationMessage> validationMessages = new ArrayList<ValidationViolationMessage>();
			validationMessages.add(
					new ValidationViolationMessage(name, key, ex == null
						? messageSource.getMessage("view.import.messages.generic_exception", null, locale)
						: ex.getLocalizedMessage(), null));
			response.setErrorDetails(jsonMapper.valueToTree(validationMessages));
		}
		// The servlet response status is set to the same code as the body.
		resp.setStatus(code.value());
		return response;
	}

	private String convertValidationConstraintNameToViewPropertyLabel(String name) {
		//remove all start with "_"
		String[] nameParts = name.split("\\.");
		StringBuilder propertyLabelBuilder = new StringBuilder();
		for (String part : nameParts) {
			if (!part.startsWith("_")) {
				if (propertyLabelBuilder.length() > 0) {
					propertyLabelBuilder.append(".");
				}
				propertyLabelBuilder.append(part);
			}
		}
		return propertyLabelBuilder.toString();
	}

	private ArrayNode getItems(Collection<Entity> items, EntityDefinition ed, boolean addViewItems, Locale locale) {
		ArrayNode array = jsonMapper.createArrayNode();
		// A null collection yields an empty array.
		if (items != null) {
			for (Entity rec : items) {
				array.add(getItem(rec, ed, addViewItems, locale));
			}
		}
		return array;
	}

	private ObjectNode getItem(Entity item, EntityDefinition ed, boolean addViewItems, Locale locale) {
		ObjectNode recNode = jsonMapper.valueToTree(item);
		// When view items are requested, _view holds the preview subproperties selected by the
		// definition's preview properties, and _display holds a display string built from them
		// with the entity id and locale. ed must therefore be non-null in that case.
		if (addViewItems) {
			List<PreviewProperty> previewProperties = PropertyPreviewHelper.get()
					.extractSubproperties(ed.getPreviewProperties(), item.getProperties());
			recNode.set("_view", jsonMapper.valueToTree(previewProperties));
			recNode.set("_display", jsonMapper.valueToTree(EntityViewItem.getDisplayString(previewProperties, item.getEntityId(), locale)));
		}
		return recNode;
	}
}
