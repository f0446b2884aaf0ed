package de.sysaria.minf.core.rest.helper;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Builds the _links objects of REST responses.
 */
public class RestLinksHelper {

    /**
     * Links of the form {"self": url}.
     */
    public ObjectNode getLinks(String selfUrl) {
        ObjectNode links = JsonNodeFactory.instance.objectNode();
        links.put("self", selfUrl);
        return links;
    }

    /**
     * Base URL of the application serving the current request, without a trailing "/",
     * e.g. "http://localhost:8080".
     */
    public String getBaseUrl() {
        return ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
    }
}
