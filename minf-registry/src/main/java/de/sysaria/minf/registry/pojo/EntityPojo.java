/*
 * Plain data holder for one entity version, with Lombok-generated accessors, equality and
 * toString, plus two flags derived from its fields.
 */
package de.sysaria.minf.registry.pojo;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;

import lombok.Data;

@Data
public class EntityPojo implements Identifiable {

	private static final long serialVersionUID = -3536534997477585943L;

	private String uniqueId;
	private String entityId;
	private String nextVersionUniqueId;
	private boolean valid;
	private boolean readOnly;
	private boolean draft;
	private boolean template;
	private boolean hasProperties;
	private String definitionName;
	private long definitionVersion;
	private Instant creationInstant;
	private String userId;
	private String username;
	private String importId;

	public boolean isPublished() {
		return !this.draft && !this.template;
	}

	/**
	 * The latest version is the one whose successor id has not been set.
	 */
	public boolean isLatest() {
		return this.nextVersionUniqueId == null;
	}

}
