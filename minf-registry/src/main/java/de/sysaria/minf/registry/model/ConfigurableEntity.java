/*
 * Wraps an Entity together with a language and display strings, and takes its unique id from that
 * entity.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;
import de.sysaria.minf.registry.model.entity.Entity;

import java.util.Map;

import lombok.Data;

@Data
public class ConfigurableEntity implements Identifiable {
	private static final long serialVersionUID = 8998894406648783207L;
	private String lang;
	private Map<String, String> entityDisplayStrings;
	
	private final Entity entity;	
	
	/**
	 * Delegates to the wrapped entity, so a null entity makes this throw NullPointerException.
	 */
	public String getUniqueId() {
		return this.entity.getUniqueId();
	}
	
	public ConfigurableEntity(final Entity entity) {
		this.entity = entity;
	}
	
}
