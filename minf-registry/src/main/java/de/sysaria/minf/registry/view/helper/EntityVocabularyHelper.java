/*
 * Resolves the vocabulary-backed property values of an entity to vocabulary keys. When a single
 * key can be chosen it rewrites the value in place, and it reports every attempt as a
 * ResolvedVocabularyEntry. The public method resets the shared cache map when due and fills in
 * missing property definitions. It then starts a recursive walk over the definitions that descends
 * into hierarchical items and hands vocabulary properties to a per-value resolver. That resolver
 * tries exact resolution first, falls back to a scored search, and stores each lookup result in
 * the cache map.
 */
package de.sysaria.minf.registry.view.helper;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.model.vocabulary.VocabularyEntry;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupException;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring singleton that resolves vocabulary-backed property values of an entity and keeps a
 * resolution cache that is rebuilt once it is more than 24 hours old. Calls are serialized, as the
 * cache is shared.
 */
@Component
public class EntityVocabularyHelper {

	private static final Logger log = LoggerFactory.getLogger(EntityVocabularyHelper.class);

	@Autowired
	private VocabularyLookupService vocabularyLookupService;

	@Autowired
	private AutoqueryEntityLookupService entityLookupService;

	@Autowired
	private EntityDefinitionService entityDefService;

	@Autowired
	private EntityService entityService;

	/**
	 * The SpEL expression is true when either the debug or the debugging.resolution property is
	 * true; it only switches on the cache status dump below.
	 */
	@Value("#{${debug}==true || ${debugging.resolution}==true}")
	private boolean debug;

	/**
	 * Keyed by vocabulary and query; it and cacheCreation are assigned together on reset, so
	 * cacheCreation is non-null whenever this map is.
	 */
	private Map<ResolveCacheKey, List<VocabularyEntry>> resolveCache = null;

	private Instant cacheCreation = null;

	public synchronized List<ResolvedVocabularyEntry> resolveVocabularyEntries(Entity e) {
		// ChronoUnit.HOURS counts whole hours, so the map is replaced only once 25 full hours have
		// passed: 24 h 59 min gives 24, which does not pass the > 24 test.
		if (resolveCache == null || ChronoUnit.HOURS.between(cacheCreation, Instant.now()) > 24) {
			resolveCache = new HashMap<>();
			cacheCreation = Instant.now();
		}
		// Builds one line per cached vocabulary and query with its candidate count and logs them
		// together at debug level.
		if (debug) {
			StringBuilder strBldr = new StringBuilder();
			resolveCache.entrySet().stream().forEach(en -> {
				strBldr.append(en.getKey().getVocabulary());
				strBldr.append(" | ");
				strBldr.append(en.getKey().getQuery());
				strBldr.append(" => ");
				strBldr.append(en.getValue().size());
				strBldr.append(" candidate(s)\n");
			});
			log.debug("Current cache status\n" + strBldr.toString());
		}

		List<ResolvedVocabularyEntry> resolved = new ArrayList<>();
		// An entity without properties yields an empty list, and its definitions are then not
		// loaded.
		if (e.getProperties() == null) {
			return resolved;
		}

		// Missing definitions come from the current entity definition of the same name, not from
		// the entity's own version; removeUnknown is false so existing properties are kept.
		if (e.getPropertyDefinitions() == null) {
			// populate property definitions
			EntityDefinition ed = entityDefService.findCurrentByName(e.getDefinitionName());
			PropertyDefinitionHelper.mergeWithDefinition(e, ed, false);
		}

		resolveVocabularyEntries(e.getProperties(), e.getPropertyDefinitions(), resolved, null);
		return resolved;
	}

	/**
	 * Walks the definitions rather than the properties, so a property without a matching
	 * definition is never resolved. path is null at the top level and grows into a dotted path
	 * such as "address[0].country".
	 */
	private void resolveVocabularyEntries(List<Property> properties, List<PropertyDefinition> propertyDefinitions,
			List<ResolvedVocabularyEntry> resolved, String path) {
		if (propertyDefinitions == null) {
			return;
		}
		for (PropertyDefinition pd : propertyDefinitions) {
			if (pd.isSimple()) {
				continue;
			}

			// Properties are matched to the definition by label equal to the definition name,
			// which calls equals on each label.
			List<Property> subProperties = properties.stream()
					.filter(property -> property.getLabel().equals(pd.getName()))
					.toList();

			// subPath is used only for hierarchical items; for a vocabulary definition the parent
			// path is passed on and the callee appends the name itself.
			final String subPath = path == null ? pd.getName() : path + "." + pd.getName();
			if (pd.isVocabulary()) {
				resolveVocabularyEntries(subProperties, (VocabularyPropertyDefinition) pd, resolved, path);
			} else if (pd.isHierarchical()) {
				// Each item of a hierarchical property is a PropertyList, and its index goes
				// into the path, for example "address[0].country".
				for (Property p : subProperties) {
					if (p.getProperties() != null) {
						// Each nested item carries its own properties and definitions, so the
						// recursion uses those rather than the outer definitions.
						for (int i = 0; i < p.getProperties().size(); i++) {
							resolveVocabularyEntries(p.getProperties().get(i).getProperties(),
									p.getProperties().get(i).getPropertyDefinitions(), resolved,
									subPath + "[" + i + "]");
						}
					}
				}
			}
		}
	}

	/**
	 * Resolves every value of the matching properties against the definition's vocabulary and
	 * appends one ResolvedVocabularyEntry per value; a value whose lookup throws
	 * VocabularyLookupException is only logged and gets no entry.
	 */
	private void resolveVocabularyEntries(List<Property> properties, VocabularyPropertyDefinition definition,
			List<ResolvedVocabularyEntry> resolved, String path) {
		path = path == null ? definition.getName() : path + "." + definition.getName();
		for (Property p : properties) {
			List<PropertyValue> values = p.valuesAsList();
			String subpath = path;
			for (int i = 0; i < values.size(); i++) {
				PropertyValue v = values.get(i);
				String query = v.asText();
				// The index is appended only when the property has several values: a single value
				// keeps the plain path "country", while two values give "country[0]" and
				// "country[1]".
				if (values.size() > 1) {
					subpath = path + "[" + i + "]";
				}
				// A value flagged to prevent resolution is reported with no key, zero candidates
				// and the flag set, and is neither looked up nor cached.
				if (TextPropertyValue.class.isAssignableFrom(v.getClass())
						&& TextPropertyValue.class.cast(v).isPreventResolution()) {
					log.debug("Resolution prevention configured for value '{}'", query);
					resolved.add(
							new ResolvedVocabularyEntry(definition.getVocabulary(), query, null, 0, subpath, true));
				} else {
					try {
						boolean fromCache = false;
						List<VocabularyEntry> veCandidates = null;
						if (veCandidates != null) {
							log.debug("From cache '{}' in vocabulary '{}'", query, definition.getVocabulary());
							fromCache = true;
						} else {
							VocabularyEntry ve = null;
							// The query is tried as entity id, then as ext id within the
							// vocabulary, then as external identifier; an ext-id search with
							// several hits stops there without trying external identifiers.
							if (definition.isEntity()) { // -> search entity by id, extId or
															// external identifier
								Optional<Entity> entity = entityService.findLatestByEntityId(query);
								if (entity.isEmpty()) {
									Collection<Entity> idEntities = entityService.findByExtId(definition.getVocabulary(),
											query);
									if (idEntities.size() == 1) {
										entity = idEntities.stream().findFirst();
									} else if (idEntities.isEmpty()) {
										idEntities = entityService.findByExternalIdentifier(definition.getVocabulary(), query);
										if (idEntities.size() == 1) {
											entity = idEntities.stream().findFirst();
										}
									}
								}
								// A found entity means the query already is the key, so it becomes
								// both key and primary value.
								if (entity.isPresent()) {
									ve = new VocabularyEntry();
									ve.setKey(query);
									ve.setPrimaryValue(query);
								} else {
									ve = entityLookupService.resolve(definition.getVocabulary(), query);
								}
							} else {
								ve = vocabularyLookupService.resolve(definition.getVocabulary(), query);
							}
							// Exact resolution gives a single candidate; otherwise the search
							// result, possibly several candidates or none, goes to the choice
							// below.
							if (ve != null) {
								veCandidates = new ArrayList<>();
								veCandidates.add(ve);
							} else {
								if (definition.isEntity()) { // -> search entity
									veCandidates = entityLookupService.search(definition.getVocabulary(), query);
								} else {
									veCandidates = vocabularyLookupService.search(definition.getVocabulary(), query);
								}
							}
						}

						// One candidate is accepted outright. With several, the first is taken
						// only if both leading scores are positive, the first exceeds 50 and a
						// third of it beats the second. For 90 and 20, 30 > 20 picks the first;
						// for 90 and 40, 30 < 40 leaves it unresolved. Only the first two scores
						// are compared, so the search's ordering decides which candidate counts as
						// first.
						if (veCandidates != null && !veCandidates.isEmpty()) {
							if (veCandidates.size() == 1) {
								String resolvedKey = veCandidates.get(0).getKey();
								log.debug("Resolving '{}' against vocabulary '{}': One match found => set", query,
										definition.getVocabulary());
								resolved.add(new ResolvedVocabularyEntry(definition.getVocabulary(), query, resolvedKey,
										1, subpath, false));
								// The resolved key replaces the original text of the value.
								TextPropertyValue.class.cast(v).setValue(resolvedKey);
							} else if (veCandidates.get(0).getScore() > 0.0d && veCandidates.get(1).getScore() > 0.0d
									&& veCandidates.get(0).getScore() > 50.0d // good match
									&& (veCandidates.get(0).getScore() / 3.0d) > veCandidates.get(1).getScore()) {
								log.debug(
										"Resolving '{}' against vocabulary '{}': {} matches found => most probable chosen",
										query, definition.getVocabulary(), veCandidates.size());
								resolved.add(new ResolvedVocabularyEntry(definition.getVocabulary(), query,
										veCandidates.get(0).getKey(), veCandidates.size(), subpath, false));
								TextPropertyValue.class.cast(v)
										.setValue(veCandidates.get(0).getKey());
							} else {
								// An undecided value is reported with a null key and its candidate
								// count, and the value itself is left unchanged.
								log.debug("Resolving '{}' against vocabulary '{}': {} matches found => unhandled", query,
										definition.getVocabulary(), veCandidates.size());
								resolved.add(new ResolvedVocabularyEntry(definition.getVocabulary(), query, null,
										veCandidates.size(), subpath, false));
							}
						} else {
							log.debug("Resolving '{}' against vocabulary '{}': No match found", query,
									definition.getVocabulary());
							resolved.add(new ResolvedVocabularyEntry(definition.getVocabulary(), query, null, 0, subpath,
									false));
						}

						if (!fromCache) {
							// The candidate list is stored even when null or empty.
							resolveCache.put(ResolveCacheKey.get(definition.getVocabulary(), query), veCandidates);
						}
						log.debug("{} candidates identified", veCandidates == null ? 0 : veCandidates.size());
					} catch (VocabularyLookupException e) {
						log.error("Failed to resolve vocabulary entry", e);
					}
				}
			}
		}
	}

}
