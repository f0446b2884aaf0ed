package de.sysaria.minf.auth.testapp.config;

import de.sysaria.minf.auth.spring.config.SecurityConfig;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Use spring configuration for the app.
 * 
 */
@Configuration
@ConfigurationProperties(prefix = "auth")
public class TestSecurityConfig extends SecurityConfig
{

}
