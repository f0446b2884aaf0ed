/*
 * Turns a Note into a view object that holds its display date and one chosen text, with that text
 * already converted from markdown to HTML when the object is built. The constructor picks the text
 * for the requested locale, parses it with the shared parser and stores the renderer's output.
 * After that, the getters return the stored values, and equals, hashCode and toString work over
 * the two fields.
 */
package de.sysaria.minf.registry.pojo;

import de.sysaria.minf.registry.model.Note;

import java.time.LocalDate;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Model class for a Note.
 * Renders its markdown text to HTML with commonmark.
 *
 */
public class NotePojo {

    /**
     * Built once and shared by every instance, so the constructor does not build a new parser for
     * each note.
     */
    public static final Parser markdownParser = Parser.builder().build();
    // This renderer should not render raw HTML like scripts, nor links with script URLs
    public static final HtmlRenderer renderer = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).build();

    private LocalDate localDate;
    /**
     * Holds rendered HTML, not the markdown source, once the constructor has run.
     */
    private String localizedText;

    public NotePojo(final Note note, final String localeCode){
        this.setLocalDate(note.getLocalDisplayDate());
        // Prefer the text for the given locale
        String text = null;
        // A null locale code, or one with no entry in the map, falls through to the fallback
        // branch; for example, locale "fr" with only an "en" entry uses the "en" text.
        if (localeCode != null && note.getLocalizedTexts().containsKey(localeCode)) {
            text = note.getLocalizedTexts().get(localeCode);
        } else {
            // Get the first one
            text = note.getLocalizedTexts().values().stream().findFirst().orElse("");
        }

        final Node document = markdownParser.parse(text);
        this.setLocalizedText(renderer.render(document));
    }

    public LocalDate getLocalDate() {
        return localDate;
    }

    public String getLocalizedText() {
        return localizedText;
    }

    public void setLocalDate(final LocalDate localDate) {
        this.localDate = localDate;
    }

    public void setLocalizedText(final String localizedText) {
        this.localizedText = localizedText;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof NotePojo other)) return false;
        if (!other.canEqual(this)) return false;
        final Object this$localDate = this.getLocalDate();
        final Object other$localDate = other.getLocalDate();
        if (this$localDate == null ? other$localDate != null : !this$localDate.equals(other$localDate)) return false;
        final Object this$localizedText = this.getLocalizedText();
        final Object other$localizedText = other.getLocalizedText();
        if (this$localizedText == null ? other$localizedText != null : !this$localizedText.equals(other$localizedText))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof NotePojo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $localDate = this.getLocalDate();
        // With both fields null the result is (1*59+43)*59+43 = 6061.
        result = result * PRIME + ($localDate == null ? 43 : $localDate.hashCode());
        final Object $localizedText = this.getLocalizedText();
        result = result * PRIME + ($localizedText == null ? 43 : $localizedText.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "NotePojo(localDate=" + this.getLocalDate() + ", localizedText=" + this.getLocalizedText() + ")";
    }
}
