/*
 * Serves the templates list page for GET /templates/ by setting a message code, an API URL prefix
 * and a templates flag in the model, then rendering the generic entity list view.
 */
package de.sysaria.minf.registry.view.controller;

import java.util.Locale;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/templates")
public class TemplatesViewController extends BaseViewController {
    public TemplatesViewController() {
        super("templates");
    }

    @GetMapping("/")
    public String showEntities(Model model, Locale locale) {
        model.addAttribute("messageCode", "view.templates");
        // The prefix is given without a slash, unlike the request mapping.
        model.addAttribute("apiUrlPrefix", "templates");
        model.addAttribute("templates", true);
        return "entities/list_generic";
    }
}
