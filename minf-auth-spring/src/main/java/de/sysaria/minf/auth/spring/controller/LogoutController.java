/*
 * Serves GET /logout by handing the request and response to pac4j's logout logic, together with
 * the configured default logout URL and a URL pattern. The pattern comes from the base URL
 * configuration and is computed once in afterPropertiesSet, which Spring calls after injection, so
 * securityConfig is already set there.
 */
package de.sysaria.minf.auth.spring.controller;

import de.sysaria.minf.auth.spring.config.SecurityConfig;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.pac4j.core.adapter.FrameworkAdapter;
import org.pac4j.core.config.Config;
import org.pac4j.jee.context.JEEFrameworkParameters;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

/** A simple controller to gracefully handle all log-out
 * operations using the pac4j logout logic.
 */
@Controller
public class LogoutController implements InitializingBean{

    @Autowired
    private SecurityConfig securityConfig;

    @Autowired
    private Config config;
    
    private String logoutUrlPattern;
    
    @Override
    public void afterPropertiesSet() throws Exception {
        // Cached for all later logouts; pac4j uses this pattern to decide whether a requested
        // redirect target is accepted instead of the default logout URL.
        this.logoutUrlPattern = securityConfig.baseUrl().getValidUrlPattern();
    }

    @GetMapping("/logout")
    public void logout(@RequestParam(name="url", required = false) String url,
                          HttpServletRequest request,
                          HttpServletResponse response) {
    	// Fills in pac4j default components, such as the logout logic, when the configuration
    	// lacks them, so the next call has a logic to run.
    	FrameworkAdapter.INSTANCE.applyDefaultSettingsIfUndefined(config);
    	// The three true flags ask for local logout, session destruction and central logout, in
    	// that order.
    	config.getLogoutLogic().perform(
            config, 
            securityConfig.getDefaultLogoutUrl(), 
            logoutUrlPattern, 
            true, 
            true, 
            true,
            new JEEFrameworkParameters(request, response));
    }
}
