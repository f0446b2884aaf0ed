/*
 * Holds an entity's id, unique id, source label and preview properties, and builds a display
 * string from them. The string comes from PropertyPreviewHelper, with entityId passed as the
 * default text, and is then cut to a maximum length.
 */
package de.sysaria.minf.registry.view.model;

import de.sysaria.minf.registry.model.entity.PreviewProperty;
import de.sysaria.minf.registry.view.helper.PropertyPreviewHelper;

import java.util.List;
import java.util.Locale;

import lombok.Data;

/**
 * This is a model class for entities.
 */
@Data
public class EntityViewItem {

    private String entityId;

    private String uniqueId;

    private String sourceLabel;

    private List<PreviewProperty> previewProperties;

    public String getDisplayString(final Locale locale) {
        // Passes entityId as the default text.
        return EntityViewItem.getDisplayString(this.previewProperties, this.entityId, locale);
    }

    public static String getDisplayString(final List<PreviewProperty> previewProperties,
            final String defaultText,
            final Locale locale) {

        final String displayString = PropertyPreviewHelper.get().getDisplayString(previewProperties, defaultText,
                locale);
        return EntityViewItem.getDisplayString(displayString, locale);
    }

    public static String getDisplayString(final String displayString, final Locale locale) {
        // A string of 250 or more characters keeps its first 250 and gains "...". A 300-character
        // string becomes 253 characters, and one of exactly 250 still gets the suffix. Null is
        // returned unchanged.
        if (displayString != null && displayString.length() >= 250) {
            return displayString.substring(0, 250) + "...";
        }
        return displayString;
    }
}// end class
