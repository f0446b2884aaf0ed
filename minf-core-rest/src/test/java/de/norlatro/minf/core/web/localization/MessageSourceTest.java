/*
 * Exercises the three ways MessageSource.getMessage resolves a code, backed by a
 * StaticMessageSource holding one English message.
 */
package de.norlatro.minf.core.web.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

class MessageSourceTest {

    @Test
    void literalKnownAndUnknownCodes() {
        StaticMessageSource spring = new StaticMessageSource();
        spring.addMessage("view.notes", Locale.ENGLISH, "Notes");
        MessageSource messageSource = new MessageSource();
        // Without a Spring context the autowired field is filled by reflection.
        ReflectionTestUtils.setField(messageSource, "springMessageSource", spring);

        assertEquals("person", messageSource.getMessage("~person", null, Locale.ENGLISH));
        assertEquals("Notes", messageSource.getMessage("view.notes", null, Locale.ENGLISH));
        // The code itself is passed as the default message, so an unknown code comes back
        // unchanged.
        assertEquals("view.missing", messageSource.getMessage("view.missing", null, Locale.ENGLISH));
    }
}
