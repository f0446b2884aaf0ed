/*
 * Registers pac4j security interceptors on Spring MVC paths when security is enabled, taking
 * client names from the application's SecurityConfig. Browser paths go through the indirect start
 * client or SAML, and the notes and admin paths also require ROLE_ADMINISTRATOR. Under /api only
 * DELETE, POST and PUT requests are checked, using the direct clients.
 */
package de.sysaria.minf.registry.config;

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
 * Spring Web Security Configuration.
 * 
 *
 */
@Configuration
@Import({ ComponentConfig.class, AnnotationConfig.class })
public class WebSecurityConfig implements WebMvcConfigurer {

	@Autowired
	private Config config;

	@Autowired
	private SecurityConfig securityConfig;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// With security disabled no interceptor is registered at all, so none of the paths below
		// require authentication.
		if (!securityConfig.isEnabled()) {
			return;
		}

		// protect URLs with SecurityInterceptor
		registry.addInterceptor(buildInterceptor(securityConfig.getIndirectStartClientName())).addPathPatterns("/protected/**", "/imports/**");
		// The single-star pattern matches only one path segment below /protected_saml, unlike the
		// double-star patterns used elsewhere.
		registry.addInterceptor(buildInterceptor("saml")).addPathPatterns("/protected_saml/*");

		// protect URLs with SecurityInterceptor using role ROLE_ADMINISTRATOR
		final SecurityInterceptor interceptor = SecurityInterceptor.build(config, securityConfig.getIndirectStartClientName(), new RequireAnyRoleAuthorizer("ROLE_ADMINISTRATOR"));
		// The role authorizer means a profile authenticated by the indirect client is still
		// rejected on these paths unless it carries ROLE_ADMINISTRATOR.
		registry.addInterceptor(interceptor).addPathPatterns("/notes/**", "/admin/**");

		// secure modifying calls of api using the direct clients
		final SecurityInterceptor modifyingRestCallInterceptor = SecurityInterceptor.build(config, securityConfig.getDirectClientNames(), new HttpMethodMatcher(HttpConstants.HTTP_METHOD.DELETE, HttpConstants.HTTP_METHOD.POST, HttpConstants.HTTP_METHOD.PUT));
		// The method matcher decides whether this interceptor applies, so GET and other
		// non-modifying requests under /api are not checked by it.
		registry.addInterceptor(modifyingRestCallInterceptor).addPathPatterns("/api/**");
	}

	// Builds an interceptor that only requires authentication through the named client, with no
	// authorizer or matcher.
	private SecurityInterceptor buildInterceptor(final String client) {
		return SecurityInterceptor.build(config, client);
	}

}
