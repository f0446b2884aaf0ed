/*
 * Holds the git.* settings, which are the repository path, branch or tag, clone timeout and debug
 * flag, with defaults, and resolves the working directory beneath the application's temp
 * directory.
 */
package de.sysaria.minf.registry.config;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

import lombok.Data;

/**
 * Configuration for git integration.
 * 
 *
 */
@Configuration
@ConfigurationProperties(prefix = "git")
@Data
public class GitConfig {

	@Autowired
	private ApplicationConfig applicationConfig;
	
	private String path;
	
	private String branchOrTagName = "main";
	
	private String workingDirectory = "git_models";
	
	private int cloneTimeoutMinutes = 60;
	
	private boolean debug = false;
	
	/**
	 * Joins the temp directory with the relative working directory, so a temp of data/tmp and the
	 * default gives data/tmp/git_models; it needs applicationConfig to be injected first.
	 */
	public Path getWorkingDirectoryPath() {
		return Paths.get(applicationConfig.getTemp(), workingDirectory);
	}
}
