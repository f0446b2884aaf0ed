package de.norlatro.minf.core.web.localization;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolves message codes through Spring's message source. A code starting with "~" is literal
 * text, e.g. "~person" gives "person"; an unknown code comes back as itself.
 */
public class MessageSource {

    @Autowired
    private org.springframework.context.MessageSource springMessageSource;

    public String getMessage(String code, Object[] args, Locale locale) {
        if (code.startsWith("~")) {
            return code.substring(1);
        }
        return springMessageSource.getMessage(code, args, code, locale);
    }
}
