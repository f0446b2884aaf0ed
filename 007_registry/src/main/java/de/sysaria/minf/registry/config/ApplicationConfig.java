package de.sysaria.minf.registry.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

import lombok.Getter;
import lombok.Setter;

/**
 * Configuration for paths used by the software.
 * 
 *
 */
@Getter
@Setter
@Configuration
@ConfigurationProperties(prefix = "paths")
public class ApplicationConfig {
	private String backups;

	/**
	 * Default base directory for temporary files; the git working directory is resolved beneath
	 * it.
	 */
	@Getter
	private String temp = "/tmp";
}
