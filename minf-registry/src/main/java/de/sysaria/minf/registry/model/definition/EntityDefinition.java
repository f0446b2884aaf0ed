/*
 * An entity type's definition stored as a MongoDB document, adding flags and presentation
 * properties; Lombok's equals, hashCode and toString include the inherited BaseDefinition fields.
 */
package de.sysaria.minf.registry.model.definition;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Document
public class EntityDefinition extends BaseDefinition {

	private static final long serialVersionUID = 1754851339388626911L;

	private boolean primary;

	private boolean compositing;

	private boolean localCreation;

	private Map<String, String> presentationProperties;
}
