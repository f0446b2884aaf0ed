/*
 * Contract for importing model files from a Git repository and removing the local clone
 * afterwards.
 */
package de.sysaria.minf.registry.git;

import java.io.IOException;

import org.eclipse.jgit.api.errors.GitAPIException;

public interface GitModelsUpdateService {

	void updateModels() throws IOException, GitAPIException;
	void cleanup() throws IOException;
}
