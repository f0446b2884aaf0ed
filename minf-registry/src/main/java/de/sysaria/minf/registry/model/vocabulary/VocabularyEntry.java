package de.sysaria.minf.registry.model.vocabulary;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.BaseDefinedObject;

import java.util.List;
import java.util.Locale;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The unique compound index lets one key recur across definitions, but a second entry with the
 * same definition name and key is rejected on write.
 */
@Document
@CompoundIndex(def = "{'definitionName': 1, 'key': 1}", unique = true)
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VocabularyEntry extends BaseDefinedObject implements Identifiable {

    private static final long serialVersionUID = -6473574071976021721L;

    /**
     * Key of the entry, unique per definition.
     */
    @Indexed
    private String key;

    /**
     * Default value, used when no matching variant exists.
     */
    private String primaryValue;

    /**
     * Key of the inverse entry, if available.
     */
    @Indexed
    private String invertsKey;

    /**
     * Parent term keys.
     */
    private List<String> parents;

    /**
     * Narrower term keys.
     */
    private List<String> narrower;

    /**
     * Ancestor term keys.
     */
    private List<String> ancestors;

    /**
     * Broader term keys.
     */
    private List<String> broader;

    /**
     * Search score; neither persisted nor serialized.
     */
    @Transient
    @JsonIgnore
    private double score;

    /**
     * Variants of the value.
     */
    private List<ValueVariant> variants;

    /**
     * References of the entry.
     */
    private List<Reference> references;

    /**
     * Provides the value for the given locale.
     * If no variant in the given language is available, the primary value is returned.
     *
     * @param locale target value locale.
     * @return target value
     */
    public String getValueVariant(Locale locale) {
        if (this.variants != null) {
            // Only the language part of the locale is compared, so de_AT matches a "de" variant;
            // if several variants share a language, findAny may return any of them.
            return this.variants
                    .stream()
                    .filter(v -> v.getLang().equals(locale.getLanguage()))
                    .findAny()
                    .map(v -> v.getValue())
                    .orElse(this.primaryValue);
        } else {
            // A null variant list falls back to the primary value, as an empty list does through
            // orElse.
            return this.primaryValue;
        }
    }
}
