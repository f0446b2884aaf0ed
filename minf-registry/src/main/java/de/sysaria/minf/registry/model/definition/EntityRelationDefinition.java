package de.sysaria.minf.registry.model.definition;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A relation type between entities of the source and the target definition.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Document
public class EntityRelationDefinition extends BaseDefinition {

	private static final long serialVersionUID = 437211137720650002L;

	private String source;

	private String target;

	private boolean strict;
}
