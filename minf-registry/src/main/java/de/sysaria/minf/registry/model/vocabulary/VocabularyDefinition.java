/*
 * Defines a vocabulary as a MongoDB document; it adds no fields to BaseDefinition, and Lombok's
 * equals, hashCode and toString include the inherited state.
 */
package de.sysaria.minf.registry.model.vocabulary;

import de.sysaria.minf.registry.model.definition.BaseDefinition;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Document
public class VocabularyDefinition extends BaseDefinition {

	private static final long serialVersionUID = -2180314200870985786L;
}
