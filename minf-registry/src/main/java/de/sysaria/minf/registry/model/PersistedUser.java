package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * A user of the registry; the id is the user id of the sign-in.
 */
@Data
@Document
public class PersistedUser implements Identifiable {

	private static final long serialVersionUID = -2264868365818438715L;

	@Id
	private String uniqueId;

	@Indexed
	private String username;

	private String email;

	private boolean emailProtected;

	private String firstName;

	private String lastName;
}
