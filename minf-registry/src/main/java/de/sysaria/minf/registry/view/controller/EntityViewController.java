/*
 * Serves the entity pages under /entity. One endpoint builds a form for a new entity of a
 * definition, optionally seeded from one layer entity. Another shows an existing entity, and a
 * third returns an asynchronously loaded fragment for a single property. The new and existing
 * paths both load layers and end in editEntity from the base controller. The fragment either
 * renders the property definition with an empty value, or it loads the entity (or builds a
 * transient one from layer ids), composes its layers and renders the composed property.
 */
package de.sysaria.minf.registry.view.controller;

import de.sysaria.minf.registry.model.CompositePropertyImpl;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.service.EntityCompositingServiceImpl;
import de.sysaria.minf.registry.view.controller.base.BaseEntityViewController;
import de.sysaria.minf.registry.view.model.PropertyViewItem;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;

@Controller
@RequestMapping("/entity")
public class EntityViewController extends BaseEntityViewController {

    public EntityViewController() {
        super("entity");
    }


    @GetMapping({ "/new/{entityDefinitionName}/", "/new/{entityDefinitionName}/l/{layerEntityId}" })
    public String newEntity(final @PathVariable("entityDefinitionName") String entityDefinitionName,
                            final @PathVariable(name = "layerEntityId", required = false) String layerEntityId,
                            final Model model,
                            final Locale locale) {
        // create new entity
        EntityDefinition entityDefinition = entityDefinitionService.findCurrentByName(entityDefinitionName);
        // Definitions with localCreation set to false reject new local entries with a 400
        // response.
        if (entityDefinition.isLocalCreation() == false) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Entity definition defined as localCreation: false -> no local entries");
        }
        Entity e = new Entity();
        e.setDefinitionName(entityDefinition.getName());
        e.setDefinitionVersion(entityDefinition.getVersion());

        // When a layer id is given, the new entity starts with exactly that one layer, and
        // loadLayers fills in the layer data before the form is built.
        if (layerEntityId != null) {
            e.setLayersEntityIds(new ArrayList<String>());
            e.getLayersEntityIds().add(layerEntityId);
            entityService.loadLayers(e);
        }

        return editEntity(e, entityDefinition, model, locale);
    }


    /**
     * Shows an entity based on its unique id, which can either be its id or
     * its entity id.
     */
    @GetMapping("{uniqueId}/")
    public String showEntity(final @PathVariable("uniqueId") String uniqueId,
                             final Model model,
                             final Locale locale,
                             final HttpServletResponse response) throws IOException, URISyntaxException {

        // find entity
        Optional<Entity> entity = entityService.findById(uniqueId);

        // uniqueId is tried first as a document id, then as an entity id, in which case the latest
        // version is taken. An id that matches both resolves to the document.
        if (!entity.isPresent()) {
            // check for entity id
            entity = entityService.findLatestByEntityId(uniqueId);
        }

        if (!entity.isPresent()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "~entity not found");
        }

        EntityDefinition entityDefinition = entityDefinitionService.findCurrentByName(entity.get().getDefinitionName());
        // Entities of the _source definition are redirected to the _source view with the id the
        // caller used. The redirect is already sent, so no view name is returned.
        if (entityDefinition.getName().equals("_source")) {
            response.sendRedirect(webConfig.getBaseUrlObj().getAbsoluteUrl("_source/%s/", uniqueId));
            return null;
        }

        // Layers are loaded only after the redirect check, so _source entities never get here.
        entityService.loadLayers(entity.get());
        return editEntity(entity.get(), entityDefinition, model, locale);
    }


    /**
     * Shows entity include for given propertyDefinition and entity.
     */
    @GetMapping("/{entityId}/includes/{propertyIdentifier}")
    public String showEntityInclude(final @PathVariable("entityId") String entityId,
                                    final @PathVariable("propertyIdentifier") String propertyIdentifier,
                                    final @RequestParam("path") String path,
                                    final @RequestParam(name="entity[]", required=false) List<String> entityIds,
                                    final @RequestParam(name="edit", defaultValue="false") boolean editable,
                                    final Model model,
                                    final Locale locale) {

        PropertyViewItem propViewItem = null;

        // propertyIdentifier is dot-separated: the first segment names the entity definition and
        // the rest form the property path. For example, "person.address.city" gives definition
        // "person" and path [address, city].
        String[] propertyPath = propertyIdentifier.split("\\.");

        // For layer identifiers, the fourth segment (index 3) is passed on. For example,
        // "model.generic.layers.x" passes "x". An identifier of exactly "model.generic.layers" has
        // too few segments, and the index access throws.
        if (propertyIdentifier.startsWith("model.generic.layers")) {
            // a layer property is requested
            propViewItem = getLayerHierarchyItem(propertyPath[3], Optional.empty());

        } else {
            // get property definition
            EntityDefinition entityDefinition = entityDefinitionService.findCurrentByName(propertyPath[0]);
            // copyOfRange drops the definition name and keeps only the nested path. A one-segment
            // identifier yields an empty path.
            PropertyDefinition propertyDefinition = entityDefinition.getDefinition(Arrays.copyOfRange(propertyPath, 1, propertyPath.length));


            // loads without data?
            // -> not editable and no layer entityIds provided
            if (editable == false &&
                    (entityIds == null || entityIds.isEmpty())) {
                propViewItem = showEntityIncludeWithoutData(propertyDefinition, model);
            }

            // loads with data?
            // -> editable OR layer entityIds available
            else {
                propViewItem = showEntityIncludeWithData(entityId, entityDefinition, propertyDefinition, entityIds, model, editable);
            }
        }

        // common properties
        model.addAttribute("propViewItem", propViewItem);
        model.addAttribute("path", path);
        // The model's entity is always a fresh, empty Entity, independent of any entity loaded
        // above; the property data travels only in propViewItem.
        model.addAttribute("entity", new Entity());

        return "entities/async_property";
    }

    /**
     * Builds the view item from real data. It uses the stored latest entity, or a transient one
     * assembled from layerEntityIds, and loads and composes layers before the property is read.
     */
    private PropertyViewItem showEntityIncludeWithData(
            String entityId,
            EntityDefinition entityDefinition,
            PropertyDefinition propertyDefinition,
            List<String> layerEntityIds,
            Model model,
            boolean editable) {

        // prepare entity
        Entity entity = entityService.findLatestByEntityId(entityId).orElse(null);

        if (entity == null) {
            // it's a ("faked") entity which does not exist currently but rather is
            // constructed on-the-fly from the given layer entities
            entity = new Entity();
            // The transient entity is not saved here. Without layer ids, it is left with no layers
            // at all.
            entity.setDefinitionName(entityDefinition.getName());
            entity.setDefinitionVersion(entityDefinition.getVersion());

            if (layerEntityIds != null) {
                entity.setLayersEntityIds(new ArrayList<String>());
                entity.getLayersEntityIds().addAll(layerEntityIds);
            }
        }

        // Layers are loaded and composed the same way for stored and transient entities.
        entityService.loadLayers(entity);
        compositingService.composeLayers(entity);

        // get property
        Property p = entity.get(propertyDefinition)
                .stream()
                .findFirst()
                .orElse(null);

        // Only the first value of the property is used. When there is none, p stays null, skips
        // composition and is handed to the combiner as null. Explicitly given layer ids take
        // precedence over the entity's own layers when composing.
        if (p != null) {
            // property found: compose (incl. layers!)
            if (layerEntityIds != null && !layerEntityIds.isEmpty()) {
                // compose with given layers
                p = compositingService.composeProperty(entity, p, layerEntityIds, EntityCompositingServiceImpl.CompositionMode.LOADING);
            } else {
                // compose with entity layers
                p = compositingService.composeProperty(entity, p, EntityCompositingServiceImpl.CompositionMode.LOADING);
            }
            // Editing needs a flat property, so a composite result is converted. The
            // isAssignableFrom check also matches subclasses of CompositePropertyImpl.
            if (editable && CompositePropertyImpl.class.isAssignableFrom(p.getClass())) {
                // property is editable: need flattened structure without layers or layered sub-fields
                p = CompositePropertyImpl.class.cast(p).toRegularProperty();
            }
        }

        // The vocabulary is loaded and preselected when editing or when layers were given.
        // Non-vocabulary properties get no flag at all.
        if (propertyDefinition.isVocabulary()) {
            model.addAttribute("loadAndSelectVocabulary", editable || (layerEntityIds != null && !layerEntityIds.isEmpty()));
        }

        return propertyViewItemCombiner.getFromDefinitionAndEntity(propertyDefinition, p);
    }

    /**
     * Renders a definition without data: the vocabulary flag is false, and the combiner receives
     * one Property holding a single empty PropertyList rather than null.
     */
    private PropertyViewItem showEntityIncludeWithoutData(PropertyDefinition propertyDefinition, Model model) {
        if (propertyDefinition.isVocabulary()) {
            model.addAttribute("loadAndSelectVocabulary", false);
        }

        PropertyList pl = new PropertyList();

        Property p = new PropertyImpl();
        p.setProperties(new ArrayList<PropertyList>());
        p.getProperties().add(pl);

        return propertyViewItemCombiner.getFromDefinitionAndEntity(propertyDefinition, p);
    }
}
