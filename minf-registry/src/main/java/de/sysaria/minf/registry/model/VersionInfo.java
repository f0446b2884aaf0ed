package de.sysaria.minf.registry.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * Record of a performed migration, one per version.
 */
@Data
@Document
public class VersionInfo {

	@Id
	private String version;

	private String versionHash;

	private boolean updateWithErrors;
}
