/*
 * Supplies a single Javers instance for object versioning to the application context, built with
 * the library's default settings.
 */
package de.sysaria.minf.registry.config;

import org.javers.core.Javers;
import org.javers.core.JaversBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VersioningConfig {

    @Bean
    Javers javers() {
        return JaversBuilder.javers().build();
    }
}
