/*
 * Renders the source view of an entity at /_source/{id}/ by reusing the edit-model setup of
 * BaseEntityViewController. The path id is tried first as a version's unique id and then as an
 * entity id, whose latest version is used. If neither matches, the request ends with 404. The
 * entity's current definition is then looked up by name, editEntity fills the model, and the
 * source template is returned.
 */
package de.sysaria.minf.registry.view.controller;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.view.controller.base.BaseEntityViewController;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.server.ResponseStatusException;

@Controller
@RequestMapping("/_source")
public class SourceViewController extends BaseEntityViewController {
	private static final Logger log = LoggerFactory.getLogger(SourceViewController.class);
	
	public SourceViewController() {
		super("_source");		
	}

	@GetMapping("{uniqueId}/")
	public String showSource(@PathVariable("uniqueId") String uniqueId, Model model, Locale locale, HttpServletResponse response) throws IOException, URISyntaxException {
		Optional<Entity> entity = entityService.findById(uniqueId);
		// Example: an id that names no single version but is an entity id resolves to that
		// entity's newest version.
		if(!entity.isPresent()) entity = entityService.findLatestByEntityId(uniqueId);
		
		if(!entity.isPresent()) {
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, "~entity not found");
		}
		
		EntityDefinition entityDefinition = entityDefinitionService.findCurrentByName(entity.get().getDefinitionName());
		
		// The template name returned by editEntity is ignored because this view renders the source
		// template instead.
		editEntity(entity.get(), entityDefinition, model, locale);
		return "entities/edit_source";
	}	
}
