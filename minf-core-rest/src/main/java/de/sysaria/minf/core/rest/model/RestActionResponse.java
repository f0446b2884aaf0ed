package de.sysaria.minf.core.rest.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Answers a triggered action with its state and the URL where it can be followed.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class RestActionResponse extends RestResponse {

    private ApiActionStatus actionStatus;

    private String url;

    public enum ApiActionStatus {
        STARTED, DONE
    }
}
