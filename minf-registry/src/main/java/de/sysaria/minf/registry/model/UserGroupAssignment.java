package de.sysaria.minf.registry.model;

import java.io.Serializable;
import java.time.Instant;

import lombok.Data;

/**
 * A user's membership in a group. The user id stays null until the named user exists.
 */
@Data
public class UserGroupAssignment implements Serializable {

	private static final long serialVersionUID = -1290080016964713683L;

	private String uniqueId;

	private String username;

	private String userUniqueId;

	private boolean writeAccess;

	private Instant expiration;
}
