package de.sysaria.minf.registry.model.definition;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Vocabulary properties (single/multi)
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class VocabularyPropertyDefinition extends PropertyDefinition {//NOSONAR
    
	private static final long serialVersionUID = 7972999599937195954L;
	
	private String vocabulary;
    private boolean strict;
    
    /** only radios if true */
    private boolean radio;  
    /** list queries if true */
    private boolean query;
    /** list complete vocabulary initially if true */
    private boolean autoQuery;
    /** save entire entry for entities as non-strict value if true */
    private boolean entity;
    /** entry value  */
    private String defaultEntry; 
    /** prefix of related vocabulary */
    private String entityRelationVocabulary;
    /** id of relatedness vocabulary entry */
    private String entityRelationType;
    /** autofill other properties */
    private List<AutofillPropertyDefinition> autofillProperties;
    
    /**
     * Autofill counts as enabled only when the list is non-null and has at least one entry.
     */
    public boolean isAutofill() {
    	return autofillProperties != null && !autofillProperties.isEmpty();
    }
    
    /** a single autofill entry named "true" stands for autofilling all properties */
    public boolean isAutofillAll() {
    	// Only exactly one entry triggers this. A list with "true" plus other entries is treated
    	// as regular autofill of the named properties.
    	return autofillProperties != null 
    			&& autofillProperties.size() == 1
    			&& autofillProperties.get(0).getPropertyName().equals("true");
    }
}
