/*
 * Binds settings under the rest prefix onto fields inherited from the shared base REST
 * configuration, as a Spring bean.
 */
package de.sysaria.minf.registry.config;

import de.sysaria.minf.core.rest.config.BaseRestConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "rest")
public class RestConfig extends BaseRestConfig {
    
}
