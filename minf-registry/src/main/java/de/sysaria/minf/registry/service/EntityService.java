package de.sysaria.minf.registry.service;

import am.ik.yavi.core.ConstraintViolations;
import am.ik.yavi.core.Validator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import de.sysaria.minf.registry.model.ValueMapping;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;
import de.sysaria.minf.registry.model.vocabulary.ValidationEntityService;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Entity operations of the registry, on top of the validation lookups inherited from
 * ValidationEntityService.
 */
public interface EntityService extends ValidationEntityService {

    /**
     * Looks up one stored record by its own id; the entityId-based methods below instead choose
     * among the versions that share an entityId.
     */
    public Optional<Entity> findById(String id);

    /**
     * Return the latest version of the entity with the given entityId
     * 
     * @param entityId ID of the entity to retrieve
     * @return latest entity with the given entityId
     */
    public Optional<Entity> findLatestByEntityId(String entityId);

    public Entity prepareEntity(String entityId, String definition, boolean copyAsTemplate,
            boolean changeToDraft, boolean changeToPublished);
    
    public Entity fillEntityFromDataArray(Entity target, JsonNode data);

    /**
     * Validates a list of entities with the definition of the entities.
     * 
     * @param entities entities to validate
     * @return list of entities and their respective constraint violations
     * @throws ValidationConfigurationException
     */
    public List<ConstraintViolations> validateEntities(EntityDefinition entityDefinition, List<Entity> entities)
            throws ValidationConfigurationException;

    /**
     * Validates a list of entities with the definition of the entities.
     * 
     * @param entities entities to validate
     * @param skipCompleteness leave out the mandatory and multiplicity rules
     * @return list of entities and their respective constraint violations
     * @throws ValidationConfigurationException
     */
    public List<ConstraintViolations> validateEntities(EntityDefinition entityDefinition, List<Entity> entities,
            boolean skipCompleteness) throws ValidationConfigurationException;

    /**
     * Validates an entity with its definition.
     * 
     * @param entity entity to validate
     * @return list of constraint violations
     * @throws ValidationConfigurationException
     */
    public ConstraintViolations validateEntity(EntityDefinition entityDefinition, Entity entity)
            throws ValidationConfigurationException;

    /**
     * Validates an entity with a provided validator (e.g. from a parent definition)
     * 
     * @param validator validator to validate the entity with
     * @param entity    entity to validate
     * @return list of constraint violations
     * @throws ValidationConfigurationException
     */
    public ConstraintViolations validateEntity(Validator<Entity> validator, Entity entity)
            throws ValidationConfigurationException;

    /**
     * Fills all VV-fields in the entity where the value of the source-field is set
     * and a vocabulary id external identifier are found
     * 
     * @param target     the entity to work on
     * @param definition the respective definition
     */
    public void autopopulateVocabularyData(Entity target, EntityDefinition definition);

    public List<Entity> createEntitiesByAutoquery(String definitionName, String queryTermForVocabularyLookup);

    public void setOrCreateRelatedEntities(Entity target, EntityDefinition definition);

    /**
     * With a source given, at most one match is expected, hence Optional. findByExternalIdentifier
     * omits the source and may match several.
     */
    public Optional<Entity> findBySourceAndExternalIdentifier(EntityDefinition entityDefinition,
            String externalSource, String externalId);

    public Collection<Entity> findByExternalIdentifier(EntityDefinition entityDefinition, String externalId);

    /**
     * Parse failures surface as JsonProcessingException, kept apart from IllegalArgumentException
     * so callers can tell malformed text from a rejected argument.
     */
    public List<Entity> readEntitiesFromYaml(String source, String entityDefinitionName)
            throws JsonProcessingException, IllegalArgumentException;

    public List<Entity> readEntitiesFromJson(String json, String entityDefinitionName)
            throws JsonProcessingException, IllegalArgumentException;

    /**
     * Adds IOException over the text readers because the content must first be read from the URL.
     */
    public List<Entity> readEntitiesFromURL(URL url, String entityDefinitionName)
            throws IllegalArgumentException, IOException;

    public Entity save(Entity e);

    /**
     * Save all entities provided in the list.
     * 
     * @param entities
     */
    public void saveAll(List<Entity> entities);

    public void applyValueMappings(List<Entity> entities, Map<String, ValueMapping> mappings);

    public void applyValueMappings(Entity e, Map<String, ValueMapping> mappings);

    /**
     * Adds all entities from source to target that do not have an identifier which
     * is already present in the target collection. This method also removes
     * duplicates in its sub-selection before adding to the target-collection.
     * 
     * @param source
     * @param target
     */
    public void addAllNotContainingIdentifier(EntityDefinition entityDefinition, Collection<Entity> target, Collection<Entity> source);

    /**
     * Loads (related) layer entities. The latest version of each entity listed in
     * the layer entity ids of an entity is put into that entity's layers map, keyed
     * by its entity id.
     * 
     * @param entities
     */
    public void loadLayers(Collection<Entity> entities);

    /**
     * Loads (related) layer entities. The latest version of each entity listed in
     * the layer entity ids of an entity is put into that entity's layers map, keyed
     * by its entity id.
     * 
     * @param entity
     */
    public void loadLayers(Entity entity);

    /**
     * includeDrafts decides whether draft entities are part of the result; countByDefinition takes
     * the same flag.
     */
    public Collection<Entity> findLatestByDefinition(String definitionName, boolean includeDrafts);

    /**
     * Takes a Spring Data MongoDB Criteria, so callers build the filter in the MongoDB query
     * model.
     */
    public long countLatestByCriteria(Criteria criteria);

    public long countByDefinition(String definitionName, boolean includeDrafts);

    /**
     * Counterpart of findLatestByEntityId, returning the first stored version.
     */
    public Optional<Entity> findEarliestByEntityId(String entityId);

    /**
     * The argument is an entity id shared by all versions, not the storage id used by findById.
     */
    public long countVersionsByEntityId(String id);

    public Collection<Entity> findLatestByDefinitionAndQuery(String definitionName, String query, boolean layerableOnly);

    /**
     * Returns only the latest version of each entity, with no definition filter.
     */
    public Collection<Entity> findAllLatest();

    public Collection<Entity> findByExtId(String definitionId, String id);
}
