/*
 * Serves vocabulary entries: bulk import from YAML or JSON, listing of all entries or those of one
 * vocabulary name, lookup by id or by name and key, fetching through the lookup service, search,
 * and clearing a vocabulary. Each read path passes its entries through mergeWithDefinition(...,
 * true) before serializing them, so responses carry definition-merged data. Search and the key
 * POST also load the current VocabularyDefinition and use the protected getItem/getItems
 * overloads, which always attach _links and, on request, _view and _display. Absent entries raise
 * ApiItemNotFoundException, missing input raises ApiExecutionException, and lookup failures become
 * ApiRuntimeException.
 */
package de.sysaria.minf.registry.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.sysaria.minf.core.rest.controller.BaseRestController;
import de.sysaria.minf.core.rest.exception.ApiExecutionException;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.core.rest.exception.ApiRuntimeException;
import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestItemsResponse;
import de.sysaria.minf.core.rest.model.RestResponse;
import de.sysaria.minf.registry.model.entity.PreviewProperty;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupException;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;
import de.sysaria.minf.registry.service.VocabularyDefinitionService;
import de.sysaria.minf.registry.service.VocabularyEntryService;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelperService;
import de.sysaria.minf.registry.view.helper.PropertyPreviewHelper;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Vocabulary entries", description = "Records forming the content of defined vocabularies")
@RestController
@RequestMapping("/api/v1/v")
public class VocabularyEntryController extends BaseRestController {


	private static final Logger log = LoggerFactory.getLogger(VocabularyEntryController.class);
	
	/**
	 * This bean is selected by qualifier and is used only by postYaml; the JSON endpoints use the
	 * inherited jsonMapper.
	 */
	@Autowired
	@Qualifier("yamlMapper")
	private ObjectMapper yamlMapper;

	@Autowired
	private VocabularyEntryService vocabularyEntryService;

	@Autowired
	private VocabularyDefinitionService vocabularyDefinitionService;

	@Autowired
	private VocabularyLookupService vocabularyLookupService;

	@Autowired
	private PropertyDefinitionHelperService propertyDefinitionHelperService;
	
	public VocabularyEntryController() {
		super("/api/v1/v");
	}

	@PostMapping(consumes = {"application/x-yaml", "text/yaml"})
	public void postYaml(@RequestBody String data, Locale locale) throws JsonMappingException, JsonProcessingException {
		// A YAML body holds exactly one entry and is stored with save, while the JSON path uses
		// saveOrUpdate. Parse errors propagate as the declared Jackson exceptions.
		VocabularyEntry e = this.yamlMapper.readValue(data, VocabularyEntry.class);
		this.vocabularyEntryService.save(e);		
		log.debug(e.getDefinitionName());
	}

	@PostMapping(consumes = {"application/json"})
	public void postJson(@RequestBody String data, Locale locale) throws JsonMappingException, JsonProcessingException {
		// The first non-whitespace character picks the shape: "  [{...},{...}]" is read as a list
		// and saved in bulk, and "{...}" is read as a single entry.
		if (data.trim().startsWith("[")) {
			List<VocabularyEntry> vocabularyEntries = this.jsonMapper.readValue(data, new TypeReference<List<VocabularyEntry>>(){});
			this.vocabularyEntryService.saveOrUpdateAll(vocabularyEntries);
			log.debug("saved: " + vocabularyEntries.size());
		} else {
			VocabularyEntry e = this.jsonMapper.readValue(data, VocabularyEntry.class);
			this.vocabularyEntryService.saveOrUpdate(e);		
			log.debug(e.getDefinitionName());
		}
	}

	@GetMapping
	public RestItemsResponse get(HttpServletRequest request, Locale locale) {
		RestItemsResponse response = new RestItemsResponse();
		List<VocabularyEntry> entries = this.vocabularyEntryService.findAll();
		// Merging happens before getItems so that the serialized items include the merged values.
		this.propertyDefinitionHelperService.mergeWithDefinition(entries, true);
		response.setSize(entries.size());
		response.setLinks(this.getLinks(request.getRequestURL().toString()));
		response.setItems(this.getItems(entries));
		return response;
	}
	
	@GetMapping("{id}")
	public VocabularyEntry get(@PathVariable("id") String id, Locale locale) throws ApiItemNotFoundException {
		// An unknown id throws ApiItemNotFoundException naming that id. The entry itself is
		// returned, without a RestItemResponse wrapper or links.
		VocabularyEntry ve = this.vocabularyEntryService.findById(id).orElseThrow(() -> new ApiItemNotFoundException("vocabularyEntry", id));
		this.propertyDefinitionHelperService.mergeWithDefinition(List.of(ve), true);
		return ve;
	}
	
	@GetMapping("/{name}/")
	public RestItemsResponse getByDefinition(@PathVariable("name") String name, HttpServletRequest request, Locale locale) {
		RestItemsResponse response = new RestItemsResponse();
		// Entries are selected by vocabulary definition name from the path.
		List<VocabularyEntry> entries = this.vocabularyEntryService.findByDefinition(name);
		this.propertyDefinitionHelperService.mergeWithDefinition(entries, true);
		response.setSize(entries.size());
		response.setLinks(this.getLinks(request.getRequestURL().toString()));
		response.setItems(this.getItems(entries));
		return response;
	}
	
	@PostMapping("/{name}/fetch")
	public RestItemResponse fetchVocabularyEntry(@PathVariable("name") String name, String key, HttpServletRequest request, Locale locale) throws ApiItemNotFoundException {
		RestItemResponse response = new RestItemResponse();
		try {
			VocabularyEntry v = this.vocabularyLookupService.resolve(name, key);
			// A null result from resolve means not found, and the reported id combines both parts,
			// e.g. "countries:DE".
			if (v == null) {
				throw new ApiItemNotFoundException("vocabularyEntry", name + ":" + key);
			}
			// The not-found exception thrown above passes through, because the catch handles only
			// VocabularyLookupException.
			this.propertyDefinitionHelperService.mergeWithDefinition(List.of(v), true);
			response.setLinks(this.getLinks(request.getRequestURL().toString()));
			response.setItem(this.getItem(v));
		} catch (VocabularyLookupException e) {
			// A lookup failure is logged and answered as a server error.
			log.error("Error while manually fetching vocabulary entry", e);
			throw new ApiRuntimeException(e.getMessage());
		}
		return response;
	}
	
	@PostMapping("/{name}/clear")
	public RestItemsResponse clearVocabularyEntries(@PathVariable("name") String name, HttpServletRequest request, Locale locale) {
		// Every entry of the named vocabulary is removed. The response carries only the DELETED
		// action, with no items or size, even when nothing matched.
		this.vocabularyEntryService.deleteByVocabularyName(name);
		RestItemsResponse response = new RestItemsResponse();
		response.setAction(RestResponse.ApiActions.DELETED);
		return response;
	}
	
	@PostMapping("/{name}/search")
	public RestItemsResponse searchVocabularyEntry(@PathVariable("name") String name, @RequestBody(required=false) JsonNode body, HttpServletRequest request, Locale locale) throws ApiExecutionException {
		RestItemsResponse response = new RestItemsResponse();
		// The body must contain a non-empty "query"; a missing body, {} and {"query":""} are all
		// rejected before any lookup runs.
		if (body == null || !body.has("query") || body.get("query").asText().isEmpty()) {
			throw new ApiExecutionException("No query provided");
		}
		try {
			List<VocabularyEntry> v = this.vocabularyLookupService.search(name, body.get("query").asText());
			// The current definition is needed only for the preview fields that getItem builds
			// when "ui" is requested.
			VocabularyDefinition vd = this.vocabularyDefinitionService.findCurrentByName(name);
			this.propertyDefinitionHelperService.mergeWithDefinition(v, true);
			response.setLinks(this.getLinks(request.getRequestURL().toString()));
			// "ui" must be present and true to add view fields; e.g. {"query":"x","ui":true} adds
			// _view and _display to each result.
			response.setItems(this.getItems(v, request.getRequestURL().toString(), vd, body.has("ui") && body.get("ui").asBoolean()));
		} catch (VocabularyLookupException e) {
			e.printStackTrace();
			throw new ApiRuntimeException(e.getMessage());
		}
		return response;
	}
	
	@GetMapping("/{name}/e/{key}")
	public RestItemResponse getVocabularyEntry(@PathVariable("name") String name, @PathVariable("key") String key, HttpServletRequest request, Locale locale) throws ApiItemNotFoundException {
		RestItemResponse response = new RestItemResponse();
		// This reads stored entries only, unlike fetch, which goes through the lookup service.
		Optional<VocabularyEntry> v = this.vocabularyEntryService.findByDefinitionAndKey(name, key);
		if (v.isEmpty()) {
			throw new ApiItemNotFoundException("vocabularyEntry", key);
		}
		this.propertyDefinitionHelperService.mergeWithDefinition(List.of(v.get()), true);
		response.setLinks(this.getLinks(request.getRequestURL().toString()));
		response.setItem(this.getItem(v.get()));
		return response;
	}
	
	@PostMapping("/{name}/e")
	public RestItemResponse postVocabularyEntry(@PathVariable("name") String name, @RequestBody(required=false) JsonNode body, HttpServletRequest request, Locale locale) throws ApiItemNotFoundException, ApiExecutionException {
		RestItemResponse response = new RestItemResponse();
		// Same validation as search, but on "key".
		if (body == null || !body.has("key") || body.get("key").asText().isEmpty()) {
			throw new ApiExecutionException("Key not provided");
		}
		Optional<VocabularyEntry> v = this.vocabularyEntryService.findByDefinitionAndKey(name, body.get("key").asText());
		if (v.isEmpty()) {
			throw new ApiItemNotFoundException("vocabularyEntry", name + ":" + body.get("key").asText());
		}
		this.propertyDefinitionHelperService.mergeWithDefinition(List.of(v.get()), true);
		VocabularyDefinition vd = this.vocabularyDefinitionService.findCurrentByName(name);
		response.setLinks(this.getLinks(request.getRequestURL().toString()));
		// suffixUniqueId is true here, as in getItems, and is forwarded unchanged to the inherited
		// link builder.
		response.setItem(this.getItem(v.get(), request.getRequestURL().toString(), true, vd, body.has("ui") && body.get("ui").asBoolean()));
		return response;
	}
	
	protected ArrayNode getItems(Collection<VocabularyEntry> items, String requestUrl, VocabularyDefinition vd, boolean addViewItems) {
		ArrayNode array = this.jsonMapper.createArrayNode();
		// A null collection yields an empty array.
		if (items != null) {
			for (VocabularyEntry rec : items) {
				array.add(this.getItem(rec, requestUrl, true, vd, addViewItems));
			}
		}
		return array;
	}
	
	protected ObjectNode getItem(VocabularyEntry item, String requestUrl, boolean suffixUniqueId, VocabularyDefinition vd, boolean addViewItems) {
		ObjectNode recNode = this.jsonMapper.valueToTree(item);
		if (addViewItems) {
			// Preview properties are chosen by the definition's preview list and read from the
			// entry's own properties.
			List<PreviewProperty> previewProperties = PropertyPreviewHelper.get().extractSubproperties(vd.getPreviewProperties(), item.getProperties());
			recNode.set("_view", this.jsonMapper.valueToTree(previewProperties));
			// The display label joins primary value and key; e.g. primary value "Germany" with key
			// "DE" gives "Germany (DE)".
			recNode.set("_display", new TextNode(item.getPrimaryValue() + " (" + item.getKey() + ")"));
		}
		// _links is always set, whether or not view items were added.
		recNode.set("_links", this.getItemLinks(item, requestUrl, suffixUniqueId));
		return recNode;
	}
}
