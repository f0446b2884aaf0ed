/*
 * Supplies the base backend configuration with the ObjectMapper bean qualified as jsonMapper by
 * overriding the base class's jsonMapper() hook.
 */
package de.sysaria.minf.registry.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.os.config.BaseOsBackendConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OsBackendConfig extends BaseOsBackendConfig {
	
	/**
	 * The qualifier selects the named bean when more than one ObjectMapper bean exists in the
	 * context.
	 */
	@Autowired
	@Qualifier("jsonMapper")
	protected ObjectMapper jsonMapper;
	
	@Override
	protected ObjectMapper jsonMapper() {
		return jsonMapper;
	}

}
