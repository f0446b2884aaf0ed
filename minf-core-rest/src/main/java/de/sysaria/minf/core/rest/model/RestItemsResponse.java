package de.sysaria.minf.core.rest.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RestItemsResponse extends RestResponse {

    private JsonNode items;

    /**
     * Number of items; set by the controllers, not counted here.
     */
    private int size;

    private ApiActions action;
}
