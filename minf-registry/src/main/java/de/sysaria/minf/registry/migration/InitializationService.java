/*
 * Runs once Spring has injected this bean and reads startup definition and entry files. It checks
 * two configurable filesystem paths and then the classpath locations system_definitions and
 * system_entries, passing each one that exists through scanAndHandleFiles to handleFile. A boolean
 * carried along that path tells definition sources apart from entry sources. handleFile chooses
 * the YAML or JSON mapper from the MIME type Tika detects, then parses the file into a tree.
 */
package de.sysaria.minf.registry.migration;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.norlatro.minf.core.web.exception.ApplicationSetupException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class InitializationService implements InitializingBean {
	private static final Logger log = LoggerFactory.getLogger(InitializationService.class);
	
	/**
	 * When the property is unset, the default is the literal string "null", not a Java null, so
	 * the null checks below pass and only File.exists() decides whether the path is scanned.
	 */
	@Value("${paths.definitions:null}")
	private String customDefinitions;
	@Value("${paths.entries:null}")
	private String customEntries;
	
	@Autowired
	ResourceLoader resourceLoader;
	
	@Autowired @Qualifier("yamlMapper")
	private ObjectMapper yamlMapper;
	@Autowired @Qualifier("jsonMapper")
	private ObjectMapper jsonMapper;
	@Autowired
	private Tika tika;
	
	/**
	 * Both lists start empty in the constructor, so they are non-null from construction on.
	 */
	private List<EntityDefinition> initEntityDefinitions;
	private List<VocabularyDefinition> initVocabularyDefinitions;
	
	public InitializationService() {
		this.initEntityDefinitions = new ArrayList<>();
		this.initVocabularyDefinitions = new ArrayList<>();
	}

	/**
	 * Spring calls this after injection, so resourceLoader, the mappers and tika are already set;
	 * any exception thrown here makes bean creation fail.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		File f;
		if (customDefinitions != null) {
			f = new File(customDefinitions);
			if (f.exists()) {
				scanAndHandleFiles(f, true);
			}
		}
		if (customEntries != null) {
			f = new File(customEntries);
			if (f.exists()) {
				scanAndHandleFiles(f, false);
			}
		}
		
		// Classpath sources are scanned after the custom paths, and getFile() only resolves when
		// the resource is backed by a real file or directory.
		Resource resource = resourceLoader.getResource("classpath:system_definitions");
		if (resource.exists()) {
			scanAndHandleFiles(resource.getFile(), true);
		}
		resource = resourceLoader.getResource("classpath:system_entries");
		if (resource.exists()) {
			scanAndHandleFiles(resource.getFile(), false);
		}
		log.debug("dada");
	}
	
	/**
	 * A directory is scanned one level deep: each direct child, subdirectories included, is passed
	 * to handleFile as-is.
	 */
	private void scanAndHandleFiles(File f, boolean definitions) throws IOException, ApplicationSetupException {
		if (f.isDirectory()) {
			for(File file : f.listFiles()) {
				handleFile(file, definitions);
			}
		} else {
			handleFile(f, definitions);
		}
	}
	
	private void handleFile(File f, boolean definitions) throws IOException, ApplicationSetupException {
		ObjectMapper objMapper;
		boolean isJson;
		
		String mimeType = tika.detect(f);
		// Matching the suffix accepts both "application/x-yaml" and "text/yaml"; any other type,
		// or null, reaches the exception below.
		if (mimeType != null && (mimeType.endsWith("/x-yaml") || mimeType.endsWith("/yaml"))) {
			objMapper = yamlMapper;
			isJson = false;
		} else if (mimeType != null && mimeType.endsWith("/json")) {
			objMapper = jsonMapper;
			isJson = true;
		} else {
			// One unrecognised file aborts the whole initialisation rather than being skipped.
			throw new ApplicationSetupException("Failed to initialize system definitions and entries: unsupported MIME type: "+(mimeType==null?"NULL":mimeType), this.getClass());
		}
		
		// Both mappers produce the same JsonNode tree, so the checks that follow do not depend on
		// the source format.
		JsonNode n = objMapper.readTree(f);
		if (n.has("entity")) {
		} else if (n.has("vocabulary")) {
		}
	}
}
