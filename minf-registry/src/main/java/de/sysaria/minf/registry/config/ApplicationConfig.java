/*
 * Binds the settings under "paths" (backups and temp) and registers the auth beans the registry
 * uses: its own profile action handler and the SAML metadata, login and logout controllers.
 */
package de.sysaria.minf.registry.config;

import de.sysaria.minf.auth.ProfileActionHandler;
import de.sysaria.minf.auth.spring.controller.LoginController;
import de.sysaria.minf.auth.spring.controller.LogoutController;
import de.sysaria.minf.auth.spring.controller.SAMLMetadataController;
import de.sysaria.minf.registry.profiles.RegistryProfileActionHandler;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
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
	/**
	 * Bound from paths.backups; with no default it stays null when the setting is absent.
	 */
	private String backups;

	/**
	 * Default base directory for temporary files; the git working directory is resolved beneath
	 * it.
	 */
	@Getter
	private String temp = "/tmp";

	/**
	 * Registers RegistryProfileActionHandler as the application's ProfileActionHandler.
	 */
	@Bean
	public ProfileActionHandler profileActionPostprocessor() {
		return new RegistryProfileActionHandler();
	}

	@Bean
	public SAMLMetadataController samlMetadataController() {
		return new SAMLMetadataController();
	}

	@Bean
	public LoginController loginController() {
		return new LoginController();
	}

	@Bean
	public LogoutController logoutController() {
		return new LogoutController();
	}
}
