/*
 * Runs once at Spring startup to bring a MongoDB registry database up to date, then loads
 * definition and entry files. afterPropertiesSet first checks every stored VersionInfo against an
 * MD5 hash of "Registry" plus its version. performMigrations then applies, in a fixed order, each
 * version step not yet recorded. It backs up the database with mongodump before the first step
 * that runs, and records each step it applies. Definition and entry files from the classpath or
 * configured paths are detected as YAML or JSON, parsed into trees and saved node by node. Index
 * creation in the definition services runs last, and only when the hash check passed.
 */
package de.sysaria.minf.registry.migration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.sysaria.minf.registry.model.VersionInfo;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.repository.VersionInfoRepository;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityRelationService;
import de.sysaria.minf.registry.service.VocabularyDefinitionService;
import de.sysaria.minf.registry.service.VocabularyEntryService;
import de.norlatro.minf.core.web.exception.ApplicationSetupException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

@Component
public class MigrationServiceImpl implements InitializingBean {
	
	private static final Logger log = LoggerFactory.getLogger(MigrationServiceImpl.class);
	
	/**
	 * Prepended to a version string before hashing; changing it makes every stored hash fail the
	 * startup check.
	 */
	private static final String VERSION_HASH_PREFIX = "Registry";
	
	/**
	 * Base folder for mongodump backups; when unset it stays null and migrations run without a
	 * backup.
	 */
	@Value("${paths.backups:#{null}}")
	private String backupsPath;
	
	/**
	 * Optional file or folder imported on every startup, regardless of migrations; each imported
	 * file is deleted afterwards.
	 */
	@Value("${paths.definitions:#{null}}")
	private String customDefinitions;
	@Value("${paths.entries:#{null}}")
	private String customEntries;
	
	@Autowired
	ResourceLoader resourceLoader;
	
	@Autowired
	@Qualifier("yamlMapper")
	private ObjectMapper yamlMapper;
	
	@Autowired
	@Qualifier("jsonMapper")
	private ObjectMapper jsonMapper;
	
	@Autowired
	private	Tika tika;

	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private VersionInfoRepository versionInfoRepository;
	
	@Autowired
	private EntityRelationService entityRelationService;
	
	@Autowired
	private EntityDefinitionService entityDefinitionService;
	
	@Autowired
	private VocabularyDefinitionService vocabularyDefinitionService;
	
	@Autowired
	private EntityRepository entityRepo;
	
	@Autowired
	private VocabularyEntryService vocabularyEntryService;
	
	/**
	 * One MD5 instance serves both the startup check and saveVersionInfo; digest() resets it after
	 * each call, so the same version always yields the same hash.
	 */
	private final MessageDigest md;
	
	/**
	 * A platform without MD5 makes this throw, which stops creation of the bean.
	 */
	public MigrationServiceImpl() throws NoSuchAlgorithmException {
		this.md = MessageDigest.getInstance("MD5");
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		List<String> versions = new ArrayList<String>();
		
		// The first record whose hash does not match aborts everything below, including index
		// creation, and leaves the database unchanged.
		for (VersionInfo vi : versionInfoRepository.findAll()) {
			if (!vi.getVersionHash().equals(
					new String(
						md.digest(new String(VERSION_HASH_PREFIX+vi.getVersion()).getBytes(StandardCharsets.UTF_8)),
						StandardCharsets.UTF_8))) {
				log.error("Cancelling migration checks: failed to compare version hashes. Is the correct database configured?");
				return;
			}
			versions.add(vi.getVersion());
		}
		this.performMigrations(versions);
		this.entityDefinitionService.ensureAllIndicesExist();
		this.vocabularyDefinitionService.ensureAllIndicesExist();
	}
	
	private void performMigrations(List<String> existingVersions) throws Exception {
		
		// Passed negated as the backup flag, so only the first migration that actually runs
		// triggers a backup; migrate returns true even for a failed step, so later steps never
		// back up again.
		boolean backedUp = false; 
		
		// individual migrations from here on
		// For each migration, check if version has been applied and – if not – perform migration
		backedUp |= this.migrate(existingVersions, !backedUp, "5.0", this::importSystemDefinitionsAndEntriesForVersion);
		backedUp |= this.migrate(existingVersions, !backedUp, "5.1", this::importSystemDefinitionsAndEntriesForVersion);
		backedUp |= this.migrate(existingVersions, !backedUp, "5.2", this::setLocalCreationDefaults);
		backedUp |= this.migrate(existingVersions, !backedUp, "5.3", this::refreshRelatedEntityCache);
		// With 5.0 to 5.3 already recorded, execution starts here, and 5.4 is the step that
		// triggers the backup.
		backedUp |= this.migrate(existingVersions, !backedUp, "5.4", this::importSystemDefinitionsAndEntriesForVersion);
		backedUp |= this.migrate(existingVersions, !backedUp, "5.5", this::clearRelatedEntityCaches);
		backedUp |= this.migrate(existingVersions, !backedUp, "5.6", this::importSystemDefinitionsAndEntriesForVersion);
		backedUp |= this.migrate(existingVersions, !backedUp, "5.7", this::importSystemDefinitionsAndEntriesForVersion);
		
		// ==================================================
		// Import of configured definitions and entries
		// This is always performed, regardless of migration
		// ==================================================
		
		backedUp |= this.importConfiguredDefinitionsAndEntries();
		// True if any version step ran or the configured import finished without an exception.
		log.info("Migration performed: {}", backedUp);
	}

	/**
	 * Loads classpath resources whose names start with the version, e.g. system_definitions/5.4*
	 * for 5.4, with definitions first and entries second; returning false marks the version as
	 * applied with errors instead of stopping startup.
	 */
	private boolean importSystemDefinitionsAndEntriesForVersion(String version) {
		Resource[] resources;
		try {
			resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources("classpath:system_definitions/"+version+"*");
			for (Resource r : resources) {
				this.handleResource(r, true);
			}
			resources = ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources("classpath:system_entries/"+version+"*");
			for (Resource r : resources) {
				this.handleResource(r, false);
			}
		} catch (IOException | ApplicationSetupException ex) {
			log.error("Failed to import system definitions and entries", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Returns false on the first failing file; files already handled stay deleted, while the
	 * failing file and any not yet reached remain for the next startup.
	 */
	private boolean importConfiguredDefinitionsAndEntries() {
		try {
			if (this.customDefinitions != null) {
				File f = new File(this.customDefinitions);
				if (f.exists()) {
					this.scanHandleAndDeleteFiles(f, true);
				}
			}
			if (this.customEntries != null) {
				File f = new File(this.customEntries);
				if (f.exists()) {
					this.scanHandleAndDeleteFiles(f, false);
				}
			}
		} catch (IOException | ApplicationSetupException ex) {
			log.error("Failed to import configured system definitions and entries", ex);
			return false;
		}
		return true;
	}
	
	/**
	 * Sets localCreation to true on every EntityDefinition whose nextVersionUniqueId is null.
	 */
	private boolean setLocalCreationDefaults(String version) {
		this.mongoTemplate.update(EntityDefinition.class)
			.matching(Criteria.where("nextVersionUniqueId").isNull()).apply(new Update().set("localCreation", true) ).all();
		return true;
	}
	    		
	private boolean refreshRelatedEntityCache(String version) {
		this.entityRelationService.refreshRelatedEntityCache();
		return true;
	}
	
	private boolean clearRelatedEntityCaches(String version) {
		this.entityRepo.clearRelatedEntityCaches();
		return true;
	}
	
	/**
	 * Takes either a single file or the top-level entries of a folder; each file is deleted only
	 * after its import returns, so an exception leaves it in place.
	 */
	private void scanHandleAndDeleteFiles(File f, boolean definitions) throws IOException, ApplicationSetupException {
		if (f.isDirectory()) {
			for (File file : f.listFiles()) { 
				this.handleResource(this.resourceLoader.getResource("file:"+file.getAbsolutePath()), definitions);
				FileUtils.delete(file);
			}
		} else {
			this.handleResource(this.resourceLoader.getResource("file:"+f.getAbsolutePath()), definitions);
			FileUtils.delete(f);
		}
	}
	
	/**
	 * A top-level array is imported element by element; any other root is imported as a single
	 * node.
	 */
	private void handleResource(Resource r, boolean definitions) throws IOException, ApplicationSetupException {
		// TODO: Delete after import??
		String mimeType = this.detectMimeType(r);
		log.info("Importing {} from {} ({})", definitions ? "definition" : "entries", r.getFilename(), mimeType);
		
		ObjectMapper mapper = this.getMapperForMimeType(mimeType);
		
		try (InputStream stream = r.getInputStream()) {
			JsonNode n = mapper.readTree(stream);
			if (n.isArray()) {
				for (JsonNode e : n) {
					this.handleNode(mapper, e, definitions);
				}
			} else {
				this.handleNode(mapper, n, definitions);
			}
		}
	}
	
	/**
	 * Tika sees both the content and the file name, so a .yaml or .json name can decide the type;
	 * this opens the resource's stream once, and handleResource opens it again to parse.
	 */
	private String detectMimeType(Resource r) throws IOException {
		String mimeType = null;
		try (TikaInputStream stream = TikaInputStream.get(r.getInputStream())) {
			Metadata metadata = new Metadata();
			metadata.set("resourceName", r.getFilename());
			mimeType = this.tika.detect(stream, metadata);
		}
		return mimeType;
	}
	
	/**
	 * Only the MIME suffix is checked: application/x-yaml or text/yaml select the YAML mapper,
	 * application/json selects the JSON mapper, and anything else, for example text/plain or null,
	 * aborts with ApplicationSetupException.
	 */
	private ObjectMapper getMapperForMimeType(String mimeType) throws ApplicationSetupException {
		ObjectMapper mapper = null;
		if ((mimeType != null && (mimeType.endsWith("/x-yaml") || mimeType.endsWith("/yaml")))) {
			mapper = this.yamlMapper;
		} else if (mimeType != null && mimeType.endsWith("/json")) {
			mapper = this.jsonMapper;
		} else {
			throw new ApplicationSetupException("Failed to initialize definitions or entries: unsupported MIME type: "
					+ (mimeType == null ? "NULL" : mimeType), this.getClass());
		}
		return mapper;
	}
	
	/**
	 * Definitions are routed by an entity or vocabulary key, and entries with _vocabulary become
	 * vocabulary entries; anything else, including a definition node with neither key, is saved as
	 * an Entity.
	 */
	private void handleNode(ObjectMapper mapper, JsonNode n, boolean definitions) throws JsonProcessingException, IllegalArgumentException {
		if (definitions && n.has("entity")) {
			this.mongoTemplate.save(mapper.treeToValue(n, EntityDefinition.class));
		} else if (definitions && n.has("vocabulary")) {
			this.mongoTemplate.save(mapper.treeToValue(n, VocabularyDefinition.class));
		} else if (!definitions && n.has("_vocabulary")) {
			VocabularyEntry ve = mapper.treeToValue(n, VocabularyEntry.class);
			Query q = new Query();
			// An existing entry with the same key and definitionName lends its uniqueId, so the
			// saved entry carries that id rather than a new one.
			q.addCriteria(Criteria.where("key").is(ve.getKey()).and("definitionName").is(ve.getDefinitionName()));
			VocabularyEntry eExist = this.mongoTemplate.findOne(q, VocabularyEntry.class);
			if (eExist != null) {
				ve.setUniqueId(eExist.getUniqueId());
			}
			// saved through the service so that the search index gets the entry too
			this.vocabularyEntryService.save(ve);
		} else {
			this.mongoTemplate.save(mapper.treeToValue(n, Entity.class));
		}
	}
	
	/**
	 * Returns true whenever the step ran, whether it succeeded or not, and records the version
	 * either way, so a failed step is not retried on the next startup; a backup failure propagates
	 * and stops startup before the step runs.
	 */
	private boolean migrate(List<String> existingVersions, boolean backup, String version, MigrationAction migration) throws Exception {
		if (!existingVersions.contains(version)) {
			log.info("Migrating to version [{}]", version);
			if (backup) {
				this.backupDb();
			}
			boolean success = migration.migrate(version);
			this.saveVersionInfo(version, success);
			log.info("Migration to version [{}] performed {}", version, success ? "sucessfully" : "WITH ERRORS");
			return true;
		}
		return false;
	}

	private void backupDb() throws Exception {
		if (this.backupsPath == null) {
			log.warn("No path for backups (paths.backups) configured; skipping backup creation before applying migration");
			return;
		}
		
		// Each backup goes into a new folder under backupsPath, named by the current time in
		// yyyyMMdd_HHmmss form.
		String backupPath = this.backupsPath + File.separator + DateTime.now().toString(DateTimeFormat.forPattern("yyyyMMdd_HHmmss"));
		Files.createDirectories(Paths.get(new File(backupPath).toURI()));
		try {
			// Arguments passed separately so paths with spaces are not split
			Process dump = new ProcessBuilder("mongodump", "--out", backupPath, "--db", mongoTemplate.getDb().getName()).inheritIO().start();
			// The migrations wait for the dump, and a failed dump stops them
			if (dump.waitFor() != 0) {
				throw new IOException("mongodump exited with code " + dump.exitValue());
			}
			log.info("Backed up database {} to [{}]", mongoTemplate.getDb().getName(), backupPath);
		} catch (Exception e) {
			log.error("Failed to create mongodb backup", e);
			// Rethrown so that no migration runs without the backup it asked for.
			throw e;
		}
	}
	
	/**
	 * The hash is computed exactly as in afterPropertiesSet, so this record passes the check on
	 * later startups.
	 */
	private void saveVersionInfo(String version, boolean success) {
		VersionInfo vi = new VersionInfo();
		vi.setUpdateWithErrors(!success);
		vi.setVersion(version);
		vi.setVersionHash(
				new String(md.digest(new String(VERSION_HASH_PREFIX+vi.getVersion()).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
		this.versionInfoRepository.save(vi);
	}
}
