/*
 * Base REST response body with an HTTP status code and optional links and server data as JSON
 * trees, serialized under underscore-prefixed names with nulls omitted.
 */
package de.sysaria.minf.core.rest.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.http.HttpStatus;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RestResponse {

    /**
     * Starts at 200; protected so subclasses can set it directly.
     */
    protected int status = HttpStatus.OK.value();

    @JsonProperty("_links")
    private JsonNode links;

    @JsonProperty("_serverData")
    private JsonNode serverData;

    public enum ApiActions {
        GET, DELETED, CREATED, UPDATED, UNCHANGED, VALIDATED
    }
}
