/*
 * Lists the latest entity versions whose draft flag or template flag is true, through two GET
 * endpoints that share getResponse. getResponse merges the entities with their definitions and
 * serializes them with getItems. It then writes into each item a "_display" string built from the
 * preview properties of the entity's current definition. The response carries the entity count and
 * links built from the request URL.
 */
package de.sysaria.minf.registry.controller;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.sysaria.minf.core.rest.controller.BaseRestController;
import de.sysaria.minf.core.rest.model.RestItemsResponse;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelperService;
import de.sysaria.minf.registry.view.helper.PropertyPreviewHelper;
import de.sysaria.minf.registry.view.model.EntityViewItem;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Data of the draft and template lists (/drafts/, /templates/, apiUrlPrefix "drafts" and "templates"):
 * the latest versions with the flag set, each with its display string in "_display".
 */
@RestController
@RequestMapping("/api/v1")
public class DraftsTemplatesController extends BaseRestController {

	@Autowired
	private EntityRepository entityRepo;
	@Autowired
	private EntityDefinitionService entityDefService;
	@Autowired
	private PropertyDefinitionHelperService propertyDefinitionHelperService;

	public DraftsTemplatesController() {
		// The base path given to the superclass is /api/v1/e, not this class's /api/v1 request
		// mapping.
		super("/api/v1/e");
	}

	@GetMapping("/drafts/")
	public RestItemsResponse getDrafts(HttpServletRequest request, Locale locale) {
		return getResponse(entityRepo.findLatestByCriteria(Criteria.where("draft").is(true)), request, locale);
	}

	@GetMapping("/templates/")
	public RestItemsResponse getTemplates(HttpServletRequest request, Locale locale) {
		return getResponse(entityRepo.findLatestByCriteria(Criteria.where("template").is(true)), request, locale);
	}

	private RestItemsResponse getResponse(Collection<Entity> entities, HttpServletRequest request, Locale locale) {
		// Merging must come before getItems serializes the entities, so that the items reflect the
		// definitions.
		propertyDefinitionHelperService.mergeWithDefinition(entities, true);
		RestItemsResponse response = new RestItemsResponse();
		ArrayNode items = getItems(entities);
		// i pairs each entity with the item at the same position, so getItems must yield one node
		// per entity in the collection's iteration order, or display strings land on the wrong
		// items.
		int i = 0;
		for (Entity e : entities) {
			// The current definition is looked up for each entity by its definition name, so
			// entities of different definitions each get their own preview properties.
			var previewProperties = PropertyPreviewHelper.get().extractSubproperties(
					entityDefService.findCurrentByName(e.getDefinitionName()).getPreviewProperties(), e.getProperties());
			((ObjectNode) items.get(i++)).put("_display", EntityViewItem.getDisplayString(previewProperties, e.getEntityId(), locale));
		}
		response.setSize(entities.size());
		response.setLinks(getLinks(request.getRequestURL().toString()));
		response.setItems(items);
		return response;
	}
}
