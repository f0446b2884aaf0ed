package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * A JWT issued to a user. The token itself is held in uniqueId, the document key in id.
 */
@Data
@Document
public class RegistryAccessToken implements Identifiable {

	private static final long serialVersionUID = 3067198770983685141L;

	@Id
	private String id;

	private String uniqueId;

	@Indexed
	private String userId;

	private String name;

	private Instant expires;

	private Instant creationInstant;
}
