/*
 * A named group of users stored as a MongoDB document, keyed by uniqueId, with an indexed owner id
 * and the members' assignments embedded in it.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

@Data
@Document
public class UserGroup implements Identifiable {

	private static final long serialVersionUID = 2753075725914270371L;

	@Id
	private String uniqueId;

	private String name;

	@Indexed
	private String ownerUniqueId;

	private List<UserGroupAssignment> userGroupAssignments;
}
