/*
 * Imports model documents into MongoDB from either a freshly cloned Git repository or a local
 * directory named in the Git configuration. updateModels checks the configuration and picks a base
 * path, cloning first when the configured path looks like a remote address. It then walks four
 * fixed subdirectories in turn, detects each file's type, parses YAML or JSON into trees and saves
 * each node as an entity definition, vocabulary definition, relation definition, vocabulary entry
 * or entity. Index creation runs only after all four walks. cleanup is a separate call that
 * deletes the working directory the clone was written to.
 */
package de.sysaria.minf.registry.git;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.config.GitConfig;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.EntityRelationDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.VocabularyDefinitionService;
import de.sysaria.minf.registry.service.VocabularyEntryService;
import de.norlatro.minf.core.web.exception.ApplicationSetupException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class GitModelsUpdateServiceImpl implements GitModelsUpdateService {
	
	private static final Logger log = LoggerFactory.getLogger(GitModelsUpdateServiceImpl.class);

	private static final String URL_REGEX = "^(https?|ftp|file)://.*$";
	private static final String GIT_SSH_REGEX = "^(git@|ssh://).*";
	
	@Autowired private GitConfig gitConfig;
	
	@Autowired @Qualifier("yamlMapper") private ObjectMapper yamlMapper;
	@Autowired @Qualifier("jsonMapper") private ObjectMapper jsonMapper;
	@Autowired private Tika tika;
	
	@Autowired private MongoTemplate mongoTemplate;
	@Autowired private EntityDefinitionService entityDefinitionService;
	@Autowired private VocabularyDefinitionService vocabularyDefinitionService;
	@Autowired private VocabularyEntryService vocabularyEntryService;
	
	@Override
	public void updateModels() throws IOException, GitAPIException {
		// Each missing setting ends the update with a log line and imports nothing; the working
		// directory is required even when the path is local.
		if (gitConfig.getPath()==null) {
			log.info("Model update configuration incomplete (missing path) -> skipping");
			return;
		}
		if (gitConfig.getWorkingDirectoryPath()==null) {
			log.info("Model update configuration incomplete (missing workingDirectoryPath) -> skipping");
			return;
		}
		if (gitConfig.getBranchOrTagName()==null) {
			log.info("Model update configuration incomplete (missing branchOrTagName) -> skipping");
			return;
		}
		
		Path modelsPath;
		// Anything not matching either pattern, e.g. "/srv/models", is read in place and no clone
		// happens.
		if (Pattern.matches(URL_REGEX, gitConfig.getPath()) || Pattern.matches(GIT_SSH_REGEX, gitConfig.getPath())) {
			log.info("Start updating models from {}, branch {}, working directory {}", gitConfig.getPath(), gitConfig.getBranchOrTagName(), gitConfig.getWorkingDirectoryPath());
			// The configured timeout is in minutes and JGit's clone timeout is in seconds, so 5
			// becomes 300.
			modelsPath = cloneRepository(gitConfig.getPath(), gitConfig.getWorkingDirectoryPath(), gitConfig.getBranchOrTagName(), gitConfig.getCloneTimeoutMinutes()*60, new LoggingProgressMonitor(gitConfig.isDebug()));
		} else {
			modelsPath = Paths.get(gitConfig.getPath());
			log.info("Start updating models from local directory {}", modelsPath.toAbsolutePath().toString());
		}
		
		
		// The flag tells handleNode which keys to look for; only vocabulary_entries is read as
		// entries rather than definitions.
		handleDirectory(modelsPath.resolve("vocabulary_definitions"), true);
		handleDirectory(modelsPath.resolve("vocabulary_entries"), false);
		handleDirectory(modelsPath.resolve("entity_relation_definitions"), true);
		handleDirectory(modelsPath.resolve("entity_definitions"), true);
		
		// Runs after all documents are saved, so the indices cover the definitions just imported.
		entityDefinitionService.ensureAllIndicesExist();
		vocabularyDefinitionService.ensureAllIndicesExist();
		
		log.info("Completed updating models");
	}
	
	
	/**
	 * Files.walk recurses into subdirectories. A failure on one file is logged and the walk moves
	 * on to the next. A directory that cannot be walked, such as a missing one, is logged and
	 * skipped rather than aborting the update.
	 */
	private void handleDirectory(Path directory, boolean isDefinition) throws IOException {
		try (Stream<Path> stream = Files.walk(directory)) {
		    stream.filter(f -> Files.isRegularFile(f))
		          .forEach(f -> {
		        	  try {
		        		  handleFile(f, isDefinition);
		        	  } catch (Exception ex) {
		        		  log.error("Failed to handle file {}", f.getFileName());
		        		  ex.printStackTrace();
		        	  }
		          });
		} catch (IOException e) {
			log.error("Failed to walk directory", e);
		}
		
	}
	
	/**
	 * Files whose detected type has no mapper are skipped. A top-level array is split so that each
	 * element is stored as its own document.
	 */
	private void handleFile(Path file, boolean isDefinition) throws IOException, ApplicationSetupException {
		String mimeType = detectMimeType(file);
		log.info("Importing {} from {} ({})", isDefinition ? "definition" : "entries", file.getFileName().toString(), mimeType);
		
		Optional<ObjectMapper> mapper = getMapperForMimeType(mimeType);
		if (mapper.isPresent()) {
			try (InputStream stream = Files.newInputStream(file)) {
				JsonNode n = mapper.get().readTree(stream);
				if (n.isArray()) {
					for (JsonNode entry : n) {
						handleNode(mapper.get(), entry, isDefinition);
					}
				} else {
					handleNode(mapper.get(), n, isDefinition);
				}
			}
		} else {
			log.debug("Not a models file, skipping: {}", file.getFileName());
		}
	}
	
	private String detectMimeType(Path file) throws IOException {
		try (TikaInputStream stream = TikaInputStream.get(file)) {
			Metadata metadata = new Metadata();
			// Passing the file name lets Tika use the extension as well as the content, which
			// helps tell YAML or JSON apart from plain text.
			metadata.set("resourceName", file.getFileName().toString());
			return tika.detect(stream, metadata);
		}
	}
	
	/**
	 * Matches on the subtype only, so "application/json" maps to the JSON mapper and
	 * "application/x-yaml" or "text/yaml" to the YAML mapper. A type such as "application/ld+json"
	 * returns empty, and the file is skipped.
	 */
	private Optional<ObjectMapper> getMapperForMimeType(String mimeType) throws ApplicationSetupException {
		if (mimeType!=null && (mimeType.endsWith("/x-yaml") || mimeType.endsWith("/yaml"))) {
			return Optional.of(yamlMapper);
		} else if (mimeType!=null && mimeType.endsWith("/json")) {
			return Optional.of(jsonMapper);
		}
		return Optional.empty(); 
	}
	
	/**
	 * The first matching key decides the target class. In a definitions directory a node without
	 * entity, vocabulary or relation falls through to Entity, as does any entries node without
	 * _vocabulary. mongoTemplate.save inserts or replaces by the document's id.
	 */
	private void handleNode(ObjectMapper mapper, JsonNode n, boolean definitions) throws JsonProcessingException, IllegalArgumentException {
		if (definitions && n.has("entity")) {
			mongoTemplate.save(mapper.treeToValue(n, EntityDefinition.class));
		} else if (definitions && n.has("vocabulary")) {
			mongoTemplate.save(mapper.treeToValue(n, VocabularyDefinition.class));
		} else if (definitions && n.has("relation")) {
			mongoTemplate.save(mapper.treeToValue(n, EntityRelationDefinition.class));
		} else if (!definitions && n.has("_vocabulary")) {
			VocabularyEntry ve = mapper.treeToValue(n, VocabularyEntry.class);
			Query q = new Query();
			// A vocabulary entry is identified by its key together with its definition name.
			q.addCriteria(Criteria.where("key").is(ve.getKey()).and("definitionName").is(ve.getDefinitionName()));
			VocabularyEntry eExist = mongoTemplate.findOne(q, VocabularyEntry.class);
			if (eExist!=null) {
				// Copying the stored uniqueId makes the new entry carry the identity of the
				// existing one instead of being saved as a second record with the same key.
				ve.setUniqueId(eExist.getUniqueId());
			}
			// saved through the service so that the search index gets the entry too
			vocabularyEntryService.save(ve);
		} else {
			mongoTemplate.save(mapper.treeToValue(n, Entity.class));
		}
	}
	
	@Override
	public void cleanup() throws IOException {
		// A null working directory raises IllegalArgumentException, which is not an IOException,
		// so it passes the catch below unlogged.
		deleteLocalRepositoryWorkingDir(gitConfig.getWorkingDirectoryPath());
	}
	
	
    /**
     * Returns the same path it was given. JGit refuses to clone into an existing non-empty
     * directory, so a repeated update needs the directory emptied first, for example by cleanup.
     */
    private Path cloneRepository(String remoteUri, Path path, String checkoutBranch, Integer timeout, ProgressMonitor monitor) throws IOException, GitAPIException {        
    	Git git = null;
    	Repository repo = null;
        try {
            if (path==null) {
            	throw new IllegalArgumentException("path cannot be null");
            }
            
            CloneCommand cloneCommand = Git.cloneRepository().setURI(remoteUri).setDirectory(path.toFile());
            if (timeout!=null) {
            	cloneCommand.setTimeout(timeout);
            }
            
            if (monitor!=null) {
            	cloneCommand.setProgressMonitor(monitor);
            } else {
            	// Falls back to a monitor that logs only task completions.
            	cloneCommand.setProgressMonitor(new LoggingProgressMonitor(false));
            }
		
            // Without a branch the clone checks out the remote's default HEAD.
            if (checkoutBranch!=null) {
            	cloneCommand.setBranch(checkoutBranch);
            }
		
            git = cloneCommand.call();
            repo = git.getRepository();
            // getFullBranch reports the checked-out ref, e.g. "refs/heads/main".
            log.debug("cloneRepository {} => {}; current branch: {}", remoteUri, path, repo.getFullBranch());
            return path;
        } catch (Exception e) {
            log.error("cloneRepository failed on {} => {}: {}", remoteUri, path, e.getMessage());
            // The failure is logged and then rethrown unchanged, so the caller still sees the
            // original exception.
            throw e;
        } finally {
        	if (git!=null) {
        		// Releases the repository resources opened by the clone on both the success path
        		// and the failure path.
        		git.close();
        	}
        }
    }
    
    private void deleteLocalRepositoryWorkingDir(Path path) throws IOException {
    	try {
    		if (path==null) {
    			throw new IllegalArgumentException("path cannot be null");
    		}
    		FileUtils.deleteDirectory(path.toFile());
    	} catch(IOException e) {
    		log.error("Failed to delete respository directory", e);
    		throw e;
    	}
    }
}
