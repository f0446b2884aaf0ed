/*
 * Holds the progress and results of one import or validation run for a source entity. Lombok @Data
 * generates the getters, setters, equals, hashCode and toString, and the class itself has no
 * behaviour.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.view.helper.ResolvedVocabularyEntry;
import de.sysaria.minf.registry.view.model.ValidationViolationMessage;

import java.time.Instant;
import java.util.List;

import org.springframework.data.annotation.Id;

import lombok.Data;

@Data
public class ImportState {
    
    /**
     * Spring Data identifier, so stored states are keyed by the source entity id.
     */
    @Id
    private String sourceEntityId;
    private IMPORT_TYPES importType;
    private Import im;
    private boolean externalIdIssues;
    private boolean done;
    private boolean failed;
    private Instant creation;
    private List<Entity> entities;
    private List<List<PropertyDefinitionHelper.UnknownProperty>> unknownPropertyLists;
    private List<List<ResolvedVocabularyEntry>> resolvedVocabularyEntries;
    private List<List<ValidationViolationMessage>> validationMessageLists;

    /**
     * Chooses whether a run only validates the entities or also imports them.
     */
    public enum IMPORT_TYPES{
        VALIDATION_ONLY,
        IMPORT
    }
   
}
