/*
 * Describes an import record stored as a MongoDB document keyed by uniqueId. It keeps indexes on
 * the source entity id and on the user id for queries by either field.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;

import lombok.Data;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
@Data
public class Import implements Identifiable {

	private static final long serialVersionUID = 2356655282680005127L;

	@Id
	private String uniqueId;
	private boolean readOnly;
	private String templateId;
	private Instant creationInstant;
	@Indexed
	private String sourceEntityId;

	@Indexed
	private String userUniqueId;

}
