package de.sysaria.minf.registry.model;

import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.view.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.view.helper.ResolvedVocabularyEntry;
import de.sysaria.minf.registry.view.model.ValidationViolationMessage;

import java.util.List;

import org.springframework.data.annotation.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stores the result of an import run.
 * <p>
 * Holds references to the import information, the entities and lists of unknown properties,
 * resolved vocabulary entries and validation messages, each of these lists holding one inner list per entity.
 * </p>
 *
 * @see Import
 * @see Entity
 * @see PropertyDefinitionHelper.UnknownProperty
 * @see ResolvedVocabularyEntry
 * @see ValidationViolationMessage
 */
@Data
@NoArgsConstructor
public class ImportResult {

    /**
     * Keyed by the import runner's id, so saving another result for the same runner replaces the
     * stored document instead of adding one.
     */
    @Id
    private String importRunnerId;

    private Import im;

    private List<Entity> entities;
    private List<List<PropertyDefinitionHelper.UnknownProperty>> unknownPropertyLists;
    private List<List<ResolvedVocabularyEntry>> resolvedVocabularyEntries;

    private List<List<ValidationViolationMessage>> validationMessageLists;
}
