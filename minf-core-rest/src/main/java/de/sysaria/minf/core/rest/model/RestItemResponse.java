/*
 * Body answering a single-item request: the serialized item node and the action performed, as
 * filled by BaseRestController.getItemResponse.
 */
package de.sysaria.minf.core.rest.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class RestItemResponse extends RestResponse {

    private JsonNode item;

    private ApiActions action;
}
