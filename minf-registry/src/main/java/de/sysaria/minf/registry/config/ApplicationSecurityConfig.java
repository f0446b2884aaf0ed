/*
 * Binds the auth.* properties onto the inherited security settings and, once Spring has set them,
 * refuses to start unless the salt is present and exactly 32 characters long.
 */
package de.sysaria.minf.registry.config;

import com.nimbusds.jose.KeyLengthException;

import de.sysaria.minf.auth.spring.config.SecurityConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Spring Security configuration.
 * 
 *
 */
@Configuration
@ConfigurationProperties(prefix = "auth")
public class ApplicationSecurityConfig extends SecurityConfig implements InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(ApplicationSecurityConfig.class);

	@Override
	public void afterPropertiesSet() throws Exception {
		// Spring calls this right after property binding, so a missing salt or one of any other
		// length, such as 16 characters, aborts context startup with a KeyLengthException.
		if (salt == null || salt.length() != 32) {
			throw new KeyLengthException("The Content Encryption Key (auth.salt) length must be 32 bytes)");
		}
	}

}
