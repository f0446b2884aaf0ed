package de.norlatro.minf.core.web.init;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;

/**
 * Knows the locales the application offers, from the setting localization.locales
 * (language tags, comma separated).
 */
public class LocaleAwareInitializationService {

    @Value("${localization.locales:de,en}")
    private List<String> localeCodes;

    public List<String> getLocaleCodes() {
        return localeCodes;
    }
}
