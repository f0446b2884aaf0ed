/*
 * Spring configuration that sets the embedded servlet web server's context path and declares the
 * profile action handler and the library's login, logout and SAML metadata controllers as beans.
 * The web server customizer takes the context path from the field, which defaults to the root.
 */
package de.sysaria.minf.auth.testapp.config;

import de.sysaria.minf.auth.ProfileActionHandler;
import de.sysaria.minf.auth.spring.controller.LoginController;
import de.sysaria.minf.auth.spring.controller.LogoutController;
import de.sysaria.minf.auth.spring.controller.SAMLMetadataController;
import de.sysaria.minf.auth.testapp.profiles.TestProfileActionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the test app.
 * 
 */
@Configuration
public class ApplicationConfig
{
	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(ApplicationConfig.class);

	/**
	 * Empty means the application runs at the root context, and it is logged as "/" in that case.
	 */
	private String contextPath = "";

	/**
	 * @return the context path
	 */
	public String getContextPath() {
		return contextPath;
	}

	/**
	 * @param contextPath
	 *            the context path to set
	 */
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * 
	 * @return the configurer for the web server
	 */
	@Bean
	public WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> webServerFactoryCustomizer()
	{
		log.info("Web server context path set to {}", (contextPath.isEmpty() ? "/" : contextPath));
		// The lambda reads the field when the factory is customised, not when this bean is
		// created, so the logged value and the applied one differ if the setter runs in between.
		return factory -> factory.setContextPath(contextPath);
	}

	@Bean
	public ProfileActionHandler profileActionPostprocessor()
	{
		// On each login and logout this handler logs the username at debug level.
		return new TestProfileActionHandler();
	}
	
	@Bean
	public SAMLMetadataController samlMetadataController()
	{
		return new SAMLMetadataController();
	}
	@Bean
	public LoginController loginController()
	{
		return new LoginController();
	}
	@Bean
	public LogoutController logoutController()
	{
		return new LogoutController();
	}
}
