package de.sysaria.minf.auth.testapp.config;

import de.sysaria.minf.auth.spring.config.SecurityConfig;

import org.pac4j.core.authorization.authorizer.RequireAnyRoleAuthorizer;
import org.pac4j.core.config.Config;
import org.pac4j.core.context.HttpConstants;
import org.pac4j.core.matching.matcher.HttpMethodMatcher;
import org.pac4j.springframework.annotation.AnnotationConfig;
import org.pac4j.springframework.component.ComponentConfig;
import org.pac4j.springframework.web.SecurityInterceptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The web security configuration using pac4j for the test app.
 * 
 *
 */
@Configuration
@Import({ ComponentConfig.class, AnnotationConfig.class })
public class WebSecurityConfig implements WebMvcConfigurer
{
	@Autowired
	private Config config;

	@Autowired
	private SecurityConfig securityConfig;

	@Override
	public void addInterceptors(final InterceptorRegistry registry)
	{
		if (!securityConfig.isEnabled())
		{
			return;
		}

		// Protect the directory with the indirect start client
		registry.addInterceptor(buildInterceptor(this.securityConfig.getIndirectStartClientName()))
					.addPathPatterns("/protected/*");

		// Protected SAML area
		registry.addInterceptor(buildInterceptor("saml")).addPathPatterns("/protected_saml/*");

		// Protected local administration area
		final SecurityInterceptor interceptor = SecurityInterceptor.build(config,
					this.securityConfig.getIndirectStartClientName(), new RequireAnyRoleAuthorizer("ROLE_ADMINISTRATOR"));
		// The role authorizer lets only profiles holding ROLE_ADMINISTRATOR through, and users who
		// authenticated via the indirect start client without that role are refused.
		registry.addInterceptor(interceptor).addPathPatterns("/localadmin/*");

		// REST endpoints are protected by the direct clients
		registry.addInterceptor(buildInterceptor(this.securityConfig.getDirectClientNames()))
					.addPathPatterns("/rest/*");
		
		// Only modifying REST calls (DELETE, POST, PUT) are secured
		final SecurityInterceptor modifyingRestCallInterceptor = SecurityInterceptor.build(config, 
                this.securityConfig.getDirectClientNames(), new HttpMethodMatcher(HttpConstants.HTTP_METHOD.DELETE,
                HttpConstants.HTTP_METHOD.POST, HttpConstants.HTTP_METHOD.PUT));
		// Because of the method matcher, GET /rest2/get skips the security check, while POST
		// /rest2/post must authenticate with a direct client.
		registry.addInterceptor(modifyingRestCallInterceptor).addPathPatterns("/rest2/*");

	}

	private SecurityInterceptor buildInterceptor(final String client)
	{
		// pac4j reads the client argument as a comma-separated list of names, so this one helper
		// serves a single name like "saml" as well as the direct client names.
		return SecurityInterceptor.build(config, client);
	}
}
