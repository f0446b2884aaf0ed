package de.sysaria.minf.core.rest.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.norlatro.minf.core.web.localization.MessageSource;
import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;
import de.sysaria.minf.core.rest.exception.ApiRuntimeException;
import de.sysaria.minf.core.rest.helper.RestLinksHelper;
import de.sysaria.minf.core.rest.model.ErrorRestResponse;
import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Base of the REST controllers: items as JSON with _links, and API exceptions answered with their
 * status and an {@link ErrorRestResponse}.
 */
public abstract class BaseRestController {

    /**
     * Path the controller is mapped to, e.g. "/api/v1/e"; item links are built under it.
     */
    private final String basePath;

    @Autowired
    protected ObjectMapper jsonMapper;

    @Autowired
    protected AuthInfoHelper authInfoHelper;

    @Autowired
    protected MessageSource messageSource;

    @Autowired
    private RestLinksHelper restLinksHelper;

    public BaseRestController(String basePath) {
        this.basePath = basePath;
    }

    public ObjectNode getLinks(String requestUrl) {
        return restLinksHelper.getLinks(requestUrl);
    }

    /**
     * Serializes the item and links it at base URL + base path + "/" + its unique id.
     */
    protected <T extends Identifiable> ObjectNode getItem(T item) {
        ObjectNode itemNode = jsonMapper.valueToTree(item);
        itemNode.set("_links", getItemLinks(item, restLinksHelper.getBaseUrl() + basePath, true));
        return itemNode;
    }

    public <T extends Identifiable> ArrayNode getItems(Collection<T> items) {
        ArrayNode array = jsonMapper.createArrayNode();
        for (T item : items) {
            array.add(getItem(item));
        }
        return array;
    }

    /**
     * The self link is the request URL, suffixed with "/" and the unique id when asked for and the
     * item has one.
     */
    public JsonNode getItemLinks(Identifiable item, String requestUrl, boolean suffixUniqueId) {
        if (suffixUniqueId && item.getUniqueId() != null) {
            return restLinksHelper.getLinks(requestUrl + "/" + item.getUniqueId());
        }
        return restLinksHelper.getLinks(requestUrl);
    }

    public <T extends Identifiable> RestItemResponse getItemResponse(T item, HttpServletRequest request,
            RestResponse.ApiActions action) {
        RestItemResponse response = new RestItemResponse();
        response.setItem(getItem(item));
        response.setAction(action);
        response.setLinks(getLinks(request.getRequestURL().toString()));
        return response;
    }

    /**
     * Answers with the status named by the exception's @ResponseStatus.
     */
    @ExceptionHandler(ApiRuntimeException.class)
    public ResponseEntity<ErrorRestResponse> handleApiException(ApiRuntimeException ex, HttpServletRequest request) {
        ResponseStatus responseStatus = AnnotatedElementUtils.findMergedAnnotation(ex.getClass(), ResponseStatus.class);
        HttpStatus status = responseStatus.code();
        return ResponseEntity.status(status)
                .body(new ErrorRestResponse(status.value(), ex.getMessage(), request.getRequestURL().toString()));
    }
}
