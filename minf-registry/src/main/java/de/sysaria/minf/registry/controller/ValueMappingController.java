/*
 * Serves REST endpoints that list, create, update and delete value mappings for one source entity;
 * each mapping is keyed by the entity id from the path plus a source value taken from the JSON
 * body. GET returns every mapping found for the entity together with a size and links. POST
 * creates, updates or leaves a mapping alone, and DELETE removes one. Both report what happened
 * through the response action rather than through HTTP errors. The repository is the only shared
 * state, and each call stands on its own.
 */
package de.sysaria.minf.registry.controller;

import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.core.rest.controller.BaseRestController;
import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestItemsResponse;
import de.sysaria.minf.core.rest.model.RestResponse;
import de.sysaria.minf.registry.model.ValueMapping;
import de.sysaria.minf.registry.model.id.ValueMappingId;
import de.sysaria.minf.registry.repository.ValueMappingRepository;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Source value mappings")
@RestController
@RequestMapping("/api/v1/vm")
public class ValueMappingController extends BaseRestController {

	private static final Logger log = LoggerFactory.getLogger(ValueMappingController.class);

	@Autowired
	private ValueMappingRepository valueMappingRepository;

	public ValueMappingController() {
		super("/api/v1/vm");
	}
	
	@GetMapping("/{entityId}")
	public RestItemsResponse getValueMappings(@PathVariable("entityId") String entityId, HttpServletRequest request, Locale locale) {
		// An entity without mappings still succeeds, with size 0 and an empty item list.
		RestItemsResponse resp = new RestItemsResponse();
		List<ValueMapping> valueMappings = this.valueMappingRepository.findBySourceEntityId(entityId);
		resp.setSize(valueMappings.size());
		resp.setItems(this.getItems(valueMappings));
		resp.setLinks(this.getLinks(request.getRequestURL().toString()));
		return resp;
	}

	@PostMapping(value="/{entityId}", consumes = MediaType.APPLICATION_JSON_VALUE)
	public RestItemResponse postValueMapping(@PathVariable("entityId") String entityId, @RequestBody JsonNode formData, HttpServletRequest request, Locale locale) {
		RestItemResponse response = new RestItemResponse();
		// The request body is echoed back as the item in every outcome, including UNCHANGED.
		response.setItem(formData);
		// The body is read as [sourceValue, assignment, preventResolve]. The first two elements
		// must be non-blank text; a left-out preventResolve is false. Any other shape falls through to UNCHANGED.
		if (formData.isArray() && formData.size() > 1 && !formData.get(0).asText().isBlank() && !formData.get(1).asText().isBlank()) {
			// The same source value posted again for the same entity resolves to the same key, so
			// repeated posts update one row instead of adding rows.
			ValueMappingId vmId = new ValueMappingId(entityId, formData.get(0).asText());
			Optional<ValueMapping> existVm = this.valueMappingRepository.findById(vmId);
			if (existVm.isPresent()) {
				// Both fields must match to count as UNCHANGED; path(2) on a two-element array
				// gives a missing node whose asBoolean is false. Example: stored {assignment "A",
				// preventResolve false} with body ["x","A"] gives UNCHANGED, while ["x","A",true]
				// gives UPDATED.
				if (existVm.get().getAssignment().equals(formData.get(1).asText()) && existVm.get().isPreventResolve() == formData.path(2).asBoolean()) {
					response.setAction(RestResponse.ApiActions.UNCHANGED);
				} else {
					// The loaded entity is changed in place and saved, so it keeps its id.
					existVm.get().setAssignment(formData.get(1).asText());
					existVm.get().setPreventResolve(formData.path(2).asBoolean());
					this.valueMappingRepository.save(existVm.get());
					response.setAction(RestResponse.ApiActions.UPDATED);
				}
			} else {
				ValueMapping newMapping = new ValueMapping();
				newMapping.setValueMappingId(vmId);
				newMapping.setAssignment(formData.get(1).asText());
				newMapping.setPreventResolve(formData.path(2).asBoolean());
				this.valueMappingRepository.save(newMapping);
				response.setAction(RestResponse.ApiActions.CREATED);
			}
			return response;
		} else {
			// Non-arrays, one-element arrays and blank first or second elements write nothing.
			response.setAction(RestResponse.ApiActions.UNCHANGED);
			return response;
		}
	}

	@DeleteMapping(value="/{entityId}", consumes = MediaType.APPLICATION_JSON_VALUE)
	public RestItemResponse deleteValueMapping(@PathVariable("entityId") String entityId, @RequestBody JsonNode formData, HttpServletRequest request, Locale locale) {
		RestItemResponse response = new RestItemResponse();
		// Only element 0 (the source value) is read; any further elements are ignored.
		if (formData.isArray() && formData.size() >= 1 && !formData.get(0).asText().isBlank()) {
			ValueMappingId vmId = new ValueMappingId(entityId, formData.get(0).asText());
			Optional<ValueMapping> existVm = this.valueMappingRepository.findById(vmId);
			if (existVm.isPresent()) {
				// The item is captured before deletion so the response can still show what was
				// removed.
				response.setItem(this.getItem(existVm.get()));
				this.valueMappingRepository.delete(existVm.get());
				response.setAction(RestResponse.ApiActions.DELETED);
			} else {
				// Deleting a mapping that does not exist is reported as UNCHANGED, not as an
				// error.
				response.setAction(RestResponse.ApiActions.UNCHANGED);
			}
			return response;
		} else {
			response.setAction(RestResponse.ApiActions.UNCHANGED);
			return response;
		}
	}

}
