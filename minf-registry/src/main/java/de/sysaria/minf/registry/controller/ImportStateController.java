package de.sysaria.minf.registry.controller;

import de.sysaria.minf.core.rest.controller.BaseRestController;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.registry.model.ImportState;
import de.sysaria.minf.registry.repository.ImportResultRepository;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelperService;

import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The state URL that validate and import answer with: the last import state stored for a source
 * (ImportRunner keeps one per source); not found while none has finished.
 */
@Tag(name = "Import states")
@RestController
@RequestMapping("/api/v1/imports")
public class ImportStateController extends BaseRestController {

	@Autowired
	private ImportResultRepository importResultRepo;

	@Autowired
	private PropertyDefinitionHelperService propertyDefinitionHelperService;

	public ImportStateController() {
		super("/api/v1/imports");
	}

	@GetMapping("/state/source/{sourceEntityId}")
	public ImportState getImportState(@PathVariable("sourceEntityId") String sourceEntityId) {
		ImportState state = importResultRepo.findById(sourceEntityId)
				.orElseThrow(() -> new ApiItemNotFoundException("importState", sourceEntityId));
		// Entities are serialized only when merged with their definition
		if (state.getEntities() != null) {
			propertyDefinitionHelperService.mergeWithDefinition(state.getEntities(), true);
		}
		return state;
	}
}
