/*
 * Computes a Javers diff between the stored latest version of an entity and a given version of it.
 * Both sides are first copied into DiffEntityPojo, so only the fields chosen there are compared.
 * When nothing is stored yet, the diff is taken against null, so every field shows up as new.
 */
package de.sysaria.minf.registry.versioning;

import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;
import de.sysaria.minf.registry.service.EntityDefinitionService;
import de.sysaria.minf.registry.service.EntityService;

import java.util.ArrayList;
import java.util.Optional;

import org.javers.core.Javers;
import org.javers.core.diff.Diff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityDiffServiceImpl implements EntityDiffService {
    private static final Logger log = LoggerFactory.getLogger(EntityDiffServiceImpl.class);

    @Autowired
    private Javers javers;
    @Autowired
    private EntityService entityService;
    @Autowired
    private EntityDefinitionService entityDefService;

    @Override
    public Diff getChanges(Entity e) {
        // The lookup goes by entityId, so the comparison base is the latest stored version of the
        // same logical entity, not a particular document.
        Optional<Entity> eLatest = entityService.findLatestByEntityId(e.getEntityId());
        if (eLatest.isEmpty()) {
            return javers.compare(null, entityToDiffPojo(e));
        }

        // The stored version is merged with the current definition only when the given entity
        // carries property definitions, so that both sides hold comparable property structure. The
        // merge is applied to the loaded latest entity.
        if (e.getPropertyDefinitions() != null && !e.getPropertyDefinitions().isEmpty()) {
            EntityDefinition ed = entityDefService.findCurrentByName(eLatest.get().getDefinitionName());
            PropertyDefinitionHelper.mergeWithDefinition(eLatest.get(), ed, true);
        }
        // Old state comes first and new state second, so Javers reports changes going from the
        // stored version toward e.
        return javers.compare(entityToDiffPojo(eLatest.get()), entityToDiffPojo(e));
    }

    /**
     * Lists are copied into new ArrayLists so the diff works on snapshots. Null lists become empty
     * lists, so a null-versus-empty difference never appears as a change.
     */
    private DiffEntityPojo entityToDiffPojo(Entity e) {
        DiffEntityPojo diffPojo = new DiffEntityPojo();
        diffPojo.setEntityId(e.getEntityId());
        diffPojo.setDefinitionName(e.getDefinitionName());
        diffPojo.setDefinitionVersion(e.getDefinitionVersion());
        diffPojo.setReadOnly(e.isReadOnly());
        diffPojo.setDraft(e.isDraft());
        diffPojo.setTemplate(e.isTemplate());
        diffPojo.setDeleted(e.isDeleted());
        diffPojo.setValid(e.isValid());

        diffPojo.setProperties(
            e.getProperties() == null ?
                new ArrayList<>(0) :
                new ArrayList<>(e.getProperties()));

        diffPojo.setImportId(e.getImportId());
        diffPojo.setSourceEntityId(e.getSourceEntityId());
        diffPojo.setLayersEntityIds(
                e.getLayersEntityIds() == null ?
                    new ArrayList<>(0) :
                    new ArrayList<>(e.getLayersEntityIds()));

        diffPojo.setExternalIdentifier(e.getExternalIdentifier());

        return diffPojo;
    }
}
