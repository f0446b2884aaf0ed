/*
 * Base of the stored registry objects, adding identity, the link to a definition and its version,
 * lifecycle flags and import or source data to the contents of PropertyList. Lombok generates the
 * accessors, and equals, hashCode and toString include the superclass state. Published has no
 * field of its own and is derived from draft.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public abstract class BaseDefinedObject extends PropertyList implements Identifiable {

	private static final long serialVersionUID = -7366410799469808617L;

	/**
	 * Spring Data maps uniqueId to the document id.
	 */
	@Id
	private String uniqueId;

	@Indexed
	private String definitionName;

	private long definitionVersion;

	private Instant creationInstant;

	private String userUniqueId;

	private boolean readOnly;

	private boolean draft;

	private boolean valid;

	private boolean template;

	private boolean deleted;

	@Indexed
	private String importId;

	@Indexed
	private String externalIdentifier;

	@Indexed
	private String sourceEntityId;

	private String sourceLabel;

	private String sourceTitle;

	public BaseDefinedObject() {
	}

	/**
	 * Derived from draft, so a new object, whose draft is false, reports published as true.
	 */
	public boolean isPublished() {
		return !this.draft;
	}

	public void setPublished(boolean published) {
		this.draft = !published;
	}
}
