package de.sysaria.minf.registry.config;

import de.norlatro.minf.core.web.init.LocaleAwareInitializationService;
import de.norlatro.minf.core.web.localization.MessageSource;
import de.sysaria.minf.auth.config.BaseUrl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Web settings of the registry: the base URL (root setting baseUrl) and the core web beans.
 */
@Configuration
@Import({ LocaleAwareInitializationService.class, MessageSource.class })
public class WebConfig {

	private BaseUrl baseUrlObj;

	@Value("${baseUrl}")
	public void setBaseUrl(String baseUrl) {
		this.baseUrlObj = new BaseUrl(baseUrl);
	}

	/**
	 * The base URL, always ending in "/".
	 */
	public BaseUrl getBaseUrlObj() {
		return baseUrlObj;
	}
}
