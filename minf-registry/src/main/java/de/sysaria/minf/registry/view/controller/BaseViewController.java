package de.sysaria.minf.registry.view.controller;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;
import de.sysaria.minf.registry.config.WebConfig;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.service.EntityDefinitionService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ModelAttribute;

/**
 * Base of the screen controllers. Every model gets the id of the active main navigation entry
 * (mainNavId) and the primary entity definitions the navigation offers (primaryEntityDefinitions).
 */
public abstract class BaseViewController {

	@Autowired
	protected ObjectMapper objectMapper;

	@Autowired
	protected AuthInfoHelper authInfoHelper;

	/**
	 * Absolute base URL, ending in "/".
	 */
	protected String baseUrl;

	@Autowired
	private EntityDefinitionService entityDefinitionService;

	private final String mainNavId;

	public BaseViewController(String mainNavId) {
		this.mainNavId = mainNavId;
	}

	@Autowired
	private void setBaseUrl(WebConfig webConfig) {
		this.baseUrl = webConfig.getBaseUrlObj().getUrl();
	}

	@ModelAttribute("mainNavId")
	public String getMainNavId() {
		return mainNavId;
	}

	@ModelAttribute("primaryEntityDefinitions")
	public Collection<EntityDefinition> getPrimaryEntityDefinitions() {
		return entityDefinitionService.findAllCurrent().stream().filter(EntityDefinition::isPrimary).toList();
	}
}
