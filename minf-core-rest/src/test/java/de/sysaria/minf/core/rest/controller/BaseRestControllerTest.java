/*
 * Runs a minimal controller built on BaseRestController through standalone MockMvc to check the
 * JSON of item responses and of API exceptions. The requested id chooses the path: three ids each
 * throw one API exception, any other id returns an item carrying that id. The base-class fields
 * are injected by reflection in setUp, so each test gets a fresh controller and MockMvc.
 */
package de.sysaria.minf.core.rest.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.core.rest.exception.ApiExecutionException;
import de.sysaria.minf.core.rest.exception.ApiInsufficientPermissionsException;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.core.rest.helper.RestLinksHelper;
import de.sysaria.minf.core.rest.model.BasePojo;
import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestResponse;

import jakarta.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

class BaseRestControllerTest {

    /**
     * Minimal Identifiable item; its uniqueId setter comes from BasePojo.
     */
    static class Item extends BasePojo implements Identifiable {
        private static final long serialVersionUID = 1L;
    }

    @RestController
    @RequestMapping("/api/v1/items")
    static class ItemController extends BaseRestController {
        ItemController() {
            // The base path repeats the request mapping, so the item link built from it equals the
            // request URL.
            super("/api/v1/items");
        }

        @GetMapping("/{id}")
        public RestItemResponse getItem(@PathVariable("id") String id, HttpServletRequest request) {
            switch (id) {
            case "missing": throw new ApiItemNotFoundException("item", id);
            case "secret": throw new ApiInsufficientPermissionsException();
            case "bad": throw new ApiExecutionException("No query provided");
            default:
                Item item = new Item();
                item.setUniqueId(id);
                return getItemResponse(item, request, RestResponse.ApiActions.GET);
            }
        }
    }

    private MockMvc mvc;

    @BeforeEach
    void setUp() {
        ItemController controller = new ItemController();
        // Only the fields getItemResponse touches are set; authInfoHelper and messageSource stay
        // null.
        ReflectionTestUtils.setField(controller, "jsonMapper", new ObjectMapper());
        ReflectionTestUtils.setField(controller, "restLinksHelper", new RestLinksHelper());
        // The standalone setup also routes thrown exceptions to the controller's
        // @ExceptionHandler.
        mvc = MockMvcBuilders.standaloneSetup(controller).build();
    }

    @Test
    void itemIsLinkedUnderBaseUrlAndBasePath() throws Exception {
        mvc.perform(get("/app/api/v1/items/a1").contextPath("/app"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value(200))
                .andExpect(jsonPath("$.action").value("GET"))
                .andExpect(jsonPath("$._links.self").value("http://localhost/app/api/v1/items/a1"))
                .andExpect(jsonPath("$.item.uniqueId").value("a1"))
                .andExpect(jsonPath("$.item._links.self").value("http://localhost/app/api/v1/items/a1"))
                .andExpect(jsonPath("$.item.deleted").doesNotExist());
    }

    @Test
    void apiExceptionsAnswerTheirStatusWithErrorResponse() throws Exception {
        // ApiItemNotFoundException carries NOT_FOUND, so the handler answers 404 with the
        // formatted message and request URL, and the error body has no links.
        mvc.perform(get("/api/v1/items/missing"))
                .andExpect(status().isNotFound())
                .andExpect(jsonPath("$.status").value(404))
                .andExpect(jsonPath("$.message").value("Item of type item with id missing not found"))
                .andExpect(jsonPath("$.requestUrl").value("http://localhost/api/v1/items/missing"))
                .andExpect(jsonPath("$._links").doesNotExist());
        mvc.perform(get("/api/v1/items/secret"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.status").value(403));
        // The message of ApiExecutionException passes through to the body unchanged.
        mvc.perform(get("/api/v1/items/bad"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("No query provided"));
    }
}
