/*
 * Registers an AuthInfoHandlerInterceptor for Spring MVC requests, built from the AuthInfoHelper
 * bean that is injected into this configuration. Spring calls addInterceptors while it sets up
 * MVC, after field injection, so the helper is already present when the interceptor is created.
 */
package de.sysaria.minf.auth.spring.config;

import de.sysaria.minf.auth.spring.mvc.AuthInfoHandlerInterceptor;
import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Register {@link AuthInfoHandlerInterceptor}
 */
@Configuration
public class AuthInfoConfigurer implements WebMvcConfigurer {

    private static final Logger log = LoggerFactory
            .getLogger(AuthInfoConfigurer.class);

    @Autowired
    private AuthInfoHelper authInfoHelper;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(authInfoHandlerInterceptor());
        log.info("AuthInfoHandlerInterceptor has been registered");
    }

    /**
     * Creates a new interceptor on every call; addInterceptors calls it once.
     */
    private AuthInfoHandlerInterceptor authInfoHandlerInterceptor() {
        return new AuthInfoHandlerInterceptor(authInfoHelper);
    }

}
