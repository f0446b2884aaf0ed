/*
 * Spring configuration exposing a RestLinksHelper bean and holding default and maximum REST result
 * limits, whose accessors Lombok generates.
 */
package de.sysaria.minf.core.rest.config;

import de.sysaria.minf.core.rest.helper.RestLinksHelper;
import lombok.Data;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Data
public class BaseRestConfig {

    /**
     * Starts at 100, with 1000 as the upper cap.
     */
    private int restControllerDefaultLimit = 100;
    private int restControllerMaxLimit = 1000;

    @Bean
    RestLinksHelper restLinksHelper() {
        return new RestLinksHelper();
    }
}
