/*
 * Stored in MongoDB, a vocabulary entry pairs a key with a primary value, optional value variants
 * and references. The compound index makes each definitionName and key pair unique. Equality and
 * hashing include the fields inherited from BaseDefinedObject.
 */
package de.sysaria.minf.registry.model.vocabulary;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.BaseDefinedObject;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document
@CompoundIndex(def = "{'definitionName': 1, 'key': 1}", unique = true)
@EqualsAndHashCode(callSuper = true)
public class VocabularyEntry extends BaseDefinedObject implements Identifiable {

    private static final long serialVersionUID = -6473574071976021721L;

    @Indexed
    private String key;
    private String primaryValue;
    /**
     * Score lives only on the in-memory object: it is neither persisted to MongoDB nor written to
     * JSON.
     */
    @Transient @JsonIgnore
    private double score;
    private List<ValueVariant> variants;
    private List<Reference> references;

}
