/*
 * Error body sent for API exceptions: the inherited status plus message and request URL, which the
 * three-argument constructor sets; errorDetails stays null unless set afterwards.
 */
package de.sysaria.minf.core.rest.model;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class ErrorRestResponse extends RestResponse {

    private String message;

    private String requestUrl;

    private JsonNode errorDetails;

    public ErrorRestResponse(int status, String message, String requestUrl) {
        this.status = status;
        this.message = message;
        this.requestUrl = requestUrl;
    }
}
