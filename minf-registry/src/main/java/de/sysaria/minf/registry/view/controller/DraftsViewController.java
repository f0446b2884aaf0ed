/*
 * Handles GET /drafts/ by putting a message code, an API URL prefix and a drafts flag into the
 * model, then rendering the entities/list_generic view.
 */
package de.sysaria.minf.registry.view.controller;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping(value = "/drafts")
public class DraftsViewController extends BaseViewController {

	public DraftsViewController() {
		super("drafts");
	}
	
	/**
	 * Joined with the class-level mapping, this path resolves to /drafts/.
	 */
	@GetMapping(value="/")
	public String showEntities(Model model, Locale locale) {

		model.addAttribute("messageCode", "view.drafts");
		model.addAttribute("apiUrlPrefix", "drafts");
		model.addAttribute("drafts", true);
		return "entities/list_generic";
	}

}
