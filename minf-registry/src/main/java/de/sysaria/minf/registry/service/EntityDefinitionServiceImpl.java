/*
 * Keeps entity definitions in the MongoDB repository and one OpenSearch index per definition name
 * in step. save stores the definition and then ensures its index exists, and ensureAllIndicesExist
 * walks every stored name. The other methods pass straight through to the repository, except
 * findAllCurrent, which builds its list from one lookup per name.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.os.repository.OsEntityRepository;
import de.sysaria.minf.registry.repository.EntityDefinitionRepository;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;

import org.opensearch.client.opensearch._types.OpenSearchException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Component;

@Component
public class EntityDefinitionServiceImpl implements EntityDefinitionService {

    private static final Logger log = LoggerFactory.getLogger(EntityDefinitionServiceImpl.class);

    @Autowired
    private EntityDefinitionRepository entityDefinitionRepo;

    @Autowired
    private OsEntityRepository osEntityRepository;

    @Override
    public void ensureAllIndicesExist() throws OpenSearchException, IOException {
        // Each distinct name is checked once; an exception for one name ends the loop, so later
        // names are not checked.
        for (String name : entityDefinitionRepo.findAllDefinitionNames()) {
            osEntityRepository.ensureIndexExists(name);
        }
    }

    @Override
    public void save(EntityDefinition ed) {
        // The definition is stored before its index is touched, so an index failure cannot undo
        // the save.
        entityDefinitionRepo.save(ed);
        // The definition is already stored; an index failure is only logged and retried by
        // ensureAllIndicesExist on the next start.
        try {
            osEntityRepository.ensureIndexExists(ed.getName());
        } catch (OpenSearchException | IOException e) {
            log.error("Failed to ensure index exists", e);
        }
    }

    @Override
    public EntityDefinition findByNameAndVersion(String name, long definitionVersion) {
        // Null when no stored definition has this name and version.
        return entityDefinitionRepo.findByNameAndVersion(name, definitionVersion);
    }

    @Override
    public EntityDefinition findCurrentByName(String name) {
        return entityDefinitionRepo.findCurrentByName(name);
    }

    /**
     * One definition per name, the current one.
     */
    @Override
    public Collection<EntityDefinition> findAllCurrent() {
        // Runs one query for the names and then one per name. It picks by creationInstant, so it
        // can differ from findAllLatest, which picks by a null successor pointer.
        return entityDefinitionRepo.findAllDefinitionNames().stream().map(entityDefinitionRepo::findCurrentByName).toList();
    }

    @Override
    public Collection<EntityDefinition> findAllLatest() {
        return entityDefinitionRepo.findAllLatest();
    }

    @Override
    public Optional<EntityDefinition> findById(String id) {
        return entityDefinitionRepo.findById(id);
    }

    @Override
    public Collection<EntityDefinition> findByName(String name) {
        return entityDefinitionRepo.findByName(name);
    }

    @Override
    public void deleteByName(String name) {
        // Only the repository is touched; the OpenSearch index for the name is left as it is.
        entityDefinitionRepo.deleteByName(name);
    }

    @Override
    public Collection<EntityDefinition> findLatestByCriteria(Criteria criteria) {
        // Null criteria is passed on, and the repository then returns all latest definitions.
        return entityDefinitionRepo.findLatestByCriteria(criteria);
    }

}
