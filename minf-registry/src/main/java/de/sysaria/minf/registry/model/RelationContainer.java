package de.sysaria.minf.registry.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The property lists of one relation to one entity.
 */
@Data
public class RelationContainer implements Serializable {

	private static final long serialVersionUID = -4122474580381449977L;

	private String relation;

	private List<PropertyList> properties = new ArrayList<>();
}
