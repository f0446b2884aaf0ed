/*
 * Merges an entity's own properties with the same properties found on its layer entities into
 * composite properties, and reduces them again to the entity's own data. composeLayers resolves an
 * entity definition and merges it into the entity and each layer. For every property of that
 * definition, collectPropertyLayers gathers the entity's copy and each layer's copy into a map
 * keyed by entity id. getAvailableLayers and getSelectedLayers then decide which ids count, and
 * innerComposeProperty merges their values and subproperties into the composite. removeLayers goes
 * the other way, and CompositionMode decides whether the entity's own entry joins the merge and
 * whether selection and blocked values are prepared for storage.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.RegistryConstants;
import de.sysaria.minf.registry.model.BlockedPropertyValue;
import de.sysaria.minf.registry.model.CompositePropertyImpl;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.helper.PropertyDefinitionHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EntityCompositingServiceImpl implements EntityCompositingService {

    private static final Logger log = LoggerFactory.getLogger(EntityCompositingServiceImpl.class);
    
    /**
     * Defines the mode of composition
     *
     */
    public enum CompositionMode {
        /**
         * LOADING lets the entity's own entry join the merged value. PERSISTING leaves it out,
         * adds BlockedPropertyValue entries to the own entry for layer values it lacks, and clears
         * a layer selection that equals the default.
         */
        PERSISTING, LOADING
    }

    @Autowired
    private EntityDefinitionService entityDefinitionService;

    @Override
    public Entity composeLayers(Entity e) {
        // Defaults to LOADING, so the entity's own entry is merged together with its layers.
        return composeLayers(e, CompositionMode.LOADING);
    }

    @Override
    public Entity composeLayers(Entity e, CompositionMode compositionMode) {
        // Without layers nothing is merged: composites already on the entity are only flattened,
        // and the properties become null if every one of them turns out empty.
        if (e.getLayers() == null || e.getLayers().isEmpty()) {
            if (e.getProperties() != null) {
                e.setProperties(convertComposedToRegularProperties(e.getProperties()));
            }
            return e;
        }

        // A single entity is composed against the current definition of its name, not against the
        // definition version it records.
        EntityDefinition ed = entityDefinitionService.findCurrentByName(e.getDefinitionName());
        composeLayers(e, ed, compositionMode);
        return e;
    }

    /**
     * Keeps plain properties unchanged and converts composites with
     * CompositePropertyImpl.toRegularProperty, dropping converted ones that have neither a value
     * nor subproperties. Returns null rather than an empty list.
     */
    private List<Property> convertComposedToRegularProperties(List<Property> properties) {
        List<Property> result = new ArrayList<>();
        for (Property p : properties) {
            if (CompositePropertyImpl.class.isAssignableFrom(p.getClass())) {
                Property pRes = CompositePropertyImpl.toRegularProperty(p);
                if (pRes.getValue() == null && (pRes.getProperties() == null || pRes.getProperties().isEmpty())) {
                    continue;
                }
                result.add(pRes);
            } else {
                result.add(p);
            }
        }
        return result.isEmpty() ? null : result;
    }

    @Override
    public Collection<Entity> composeLayers(Collection<Entity> entities) {
        return composeLayers(entities, CompositionMode.LOADING);
    }

    @Override
    public Collection<Entity> composeLayers(Collection<Entity> entities, CompositionMode compositionMode) {
        Map<String, EntityDefinition> definitionMap = new HashMap<>();
        for (Entity e : entities) {
            // Entities without layers are left untouched here, unlike in the single-entity
            // overload, which flattens their composite properties.
            if (e.getLayers() == null || e.getLayers().isEmpty()) {
                continue;
            }
            // Definitions are cached per name and version for this call only, so entities sharing
            // a definition version cost one lookup; e.g. name "A" with version 3 gives the key
            // "A#3".
            String definitionHash = e.getDefinitionName() + "#" + e.getDefinitionVersion();
            EntityDefinition ed;
            if (definitionMap.containsKey(definitionHash)) {
                ed = definitionMap.get(definitionHash);
            } else {
                // Unlike the single-entity overload, this uses the definition version stored on
                // each entity.
                ed = entityDefinitionService.findByNameAndVersion(e.getDefinitionName(), e.getDefinitionVersion());
                definitionMap.put(definitionHash, ed);
            }
            composeLayers(e, ed, compositionMode);
        }
        return entities;
    }

    @Override
    public CompositePropertyImpl composeProperty(Entity e, Property property, List<String> selectedLayerEntityIds,
            CompositionMode compositionMode) {
        // The passed property contributes only its definition; values come from the entity's and
        // its layers' copies.
        CompositePropertyImpl pComp = collectPropertyLayers(e, property.getDefinition());
  
        List<String> availableLayerEntityIds = getAvailableLayers(e, pComp);
        // Uses the caller's layer selection as given instead of getSelectedLayers; ids that have
        // no entry in the layered map simply contribute nothing.
        innerComposeProperty(e, pComp, availableLayerEntityIds, selectedLayerEntityIds, compositionMode);
  
        return pComp;
    }
  
    @Override
    public CompositePropertyImpl composeProperty(Entity e, Property property, CompositionMode compositionMode) {
        CompositePropertyImpl pComp = collectPropertyLayers(e, property.getDefinition());
  
        List<String> availableLayerEntityIds = getAvailableLayers(e, pComp);
        // Derives the selection from the composite's stored layer ids or from the definition's
        // defaults.
        List<String> selectedLayerEntityIds = getSelectedLayers(e, pComp, availableLayerEntityIds);
  
        innerComposeProperty(e, pComp, availableLayerEntityIds, selectedLayerEntityIds, compositionMode);
  
        return pComp;
      }

    @Override
    public void removeLayers(Entity e) {
        // With no layer ids or no properties, the properties are left exactly as they are,
        // composites included.
        if (e.getLayersEntityIds() == null
                || e.getLayersEntityIds().isEmpty()
                || e.getProperties() == null
                || e.getProperties().isEmpty()) {
            return;
        }

        List<Property> entityProperties = new ArrayList<>();
        for (Property p : e.getProperties()) {
            // Plain properties pass through; only composites are reduced.
            if (!CompositePropertyImpl.class.isAssignableFrom(p.getClass())) {
                entityProperties.add(p);
            } else {
                CompositePropertyImpl pComp = CompositePropertyImpl.class.cast(p);
                // When hasLayeredData() is true, the composite itself is kept so its layer ids
                // survive. A layers-only composite without it is dropped entirely.
                if (pComp.isLayersOnly() || pComp.hasLayeredData()) {
                    if (pComp.isLayersOnly()) {
                        // A layers-only composite holds only values merged from layers, so its
                        // value and subproperties are cleared before it may be kept.
                        pComp.setValue(null);
                        pComp.setProperties(null);
                        if (pComp.hasLayeredData()) {
                            entityProperties.add(pComp);
                        }
                    } else {
                        // Own data with a stored layer selection keeps both: the entity's own
                        // layer and the selection.
                        pComp.setValue(pComp.getLayeredPropertyMap().get(e.getEntityId()).getValue());
                        // Like the line before, this reads the entity's own entry. Every composite
                        // that is not layers-only holds that entry under the entity id, so the
                        // lookup finds it and the merged layer data is discarded.
                        pComp.setProperties(pComp.getLayeredPropertyMap().get(e.getEntityId()).getProperties());
                        entityProperties.add(pComp);
                    }
                } else {
                    // The composite is replaced by a plain PropertyImpl that carries the entity's
                    // own value; subproperties are copied from the composite as they stand.
                    PropertyImpl pFlat = new PropertyImpl();
                    pFlat.setDefinition(pComp.getDefinition());
                    pFlat.setLabel(pComp.getLabel());
                    pFlat.setProperties(pComp.getProperties());

                    // Vocabulary values are rebuilt in the composite's key order: one own value is
                    // kept as is, and several become a PropertyValueList.
                    if (pComp.getDefinition().isVocabulary()) {
                        pFlat.setValue(retainVocabularyValuesNotInLayers(pComp, e.getEntityId(),
                                pComp.getLayeredPropertyMap().get(e.getEntityId()).getValue().valuesAsList()));
                    } else {
                        pFlat.setValue(pComp.getLayeredPropertyMap().get(e.getEntityId()).getValue());
                    }
                    pFlat.setPropertyKeyOrder(pComp.getPropertyKeyOrder());

                    entityProperties.add(pFlat);
                }
            }
        }
        e.setProperties(entityProperties);
    }

    /**
     * Definitions are merged first so that property definitions line up with ed's, which
     * collectPropertyLayers compares with equals. Properties matching no definition in ed are
     * dropped, because the new list holds only the composites built per definition, in the
     * definition's order.
     */
    private void composeLayers(Entity e, EntityDefinition ed, CompositionMode compositionMode) {
        checkAndMergeWithDefinitions(e, ed);

        List<CompositePropertyImpl> layeredProperties = ed.getAllProperties().stream()
                .map(pd -> collectPropertyLayers(e, pd))
                .filter(p -> p != null).toList();

        for (CompositePropertyImpl layeredProperty : layeredProperties) {
            innerComposeProperty(e, layeredProperty, compositionMode);
        }

        e.setProperties(new ArrayList<>(layeredProperties));
    }

    /**
     * Builds the given values into one value ordered by the composite's key order: a single value
     * is returned as is, several become a PropertyValueList, and none gives null.
     */
    private PropertyValue retainVocabularyValuesNotInLayers(CompositePropertyImpl layeredProperty, 
            String entityId, List<PropertyValue> entityValues) {
        return createPropertyValueFromValueList(entityValues, layeredProperty.getPropertyKeyOrder());
    }

    private List<PropertyValue> collectVocabularyValuesForLayers(Map<String, Property> layeredPropertyMap,
            String entityId, List<String> blockedValues) {
        List<PropertyValue> collectedValues = new ArrayList<>();
        layeredPropertyMap.entrySet().stream()
            .filter(p -> p.getKey() != null && !p.getKey().equals(entityId))
            .flatMap(p -> p.getValue().getValue().valuesAsList().stream())
            .filter(v -> !collectedValues.contains(v) && !blockedValues.contains(v.asText()))
            .forEach(collectedValues::add);

        return collectedValues;
    }

    /**
     * Lists the ids that actually hold this property: the entity's own id first, then layer ids in
     * getLayersEntityIds order, so that order decides which layer is first. E.g. an own entry plus
     * layers [L1, L2], with only L2 holding the property, gives [own id, L2].
     */
    private List<String> getAvailableLayers(Entity e, CompositePropertyImpl layeredProperty) {
        List<String> availableLayerEntityIds = new ArrayList<>();
        
        if (layeredProperty.getLayeredPropertyMap().containsKey(e.getEntityId())) {
            availableLayerEntityIds.add(e.getEntityId());
        }

        for (String entityLayerId : e.getLayersEntityIds()) {
            if (layeredProperty.getLayeredPropertyMap().containsKey(entityLayerId)) {
                availableLayerEntityIds.add(entityLayerId);
            }
        }

        return availableLayerEntityIds;
    }

    private List<String> getDefaultLayers(Entity e, CompositePropertyImpl layeredProperty, List<String> availableLayerEntityIds) {
        // COLLECTION properties and vocabulary properties not marked SINGLE merge all available
        // layers. All others use only the first one, if any layer is available.
        if (layeredProperty.getDefinition().getCompositionMethod().equals(RegistryConstants.PropertyCompositionMethods.COLLECTION)
                || (layeredProperty.getDefinition().isVocabulary() 
                && !layeredProperty.getDefinition().getCompositionMethod().equals(RegistryConstants.PropertyCompositionMethods.SINGLE))) {
            return availableLayerEntityIds;
        } else {
            // E.g. available [E, L1] gives [E], so for single-valued properties the entity's own
            // entry wins whenever it exists. An empty list gives an empty sub-list view.
            return availableLayerEntityIds.subList(0, Math.min(1, availableLayerEntityIds.size()));
        }
    }

  private List<String> getSelectedLayers(Entity e, CompositePropertyImpl layeredProperty, 
        List<String> availableLayerEntityIds) {
        if (availableLayerEntityIds.isEmpty()) {
            return availableLayerEntityIds;
        }
        
        // True when the entity has its own entry for this property.
        boolean hasManualLayer = availableLayerEntityIds.contains(e.getEntityId());
        List<String> selectedLayerEntityIds = new ArrayList<>();
        // A stored selection is reduced to ids that are still available; e.g. stored [L1, L3] with
        // available [E, L1, L2] keeps [L1].
        if (layeredProperty.hasLayeredData()) {
            // Keep explicitly selected layer ids that are still available
            selectedLayerEntityIds.addAll(layeredProperty.getPropertyLayerEntityIds().stream()
                    .filter(availableLayerEntityIds::contains)
                    .toList());
        } else {
            if (hasManualLayer) {
                // If all remaining layers have been deselected then add nothing and don't use default
                return new ArrayList<>();
              }
        }

        // An empty result falls back to the defaults, including when every stored id has vanished.
        return !selectedLayerEntityIds.isEmpty() ? selectedLayerEntityIds
                : getDefaultLayers(e, layeredProperty, availableLayerEntityIds);
    }
    
    private void innerComposeProperty(Entity e, CompositePropertyImpl layeredProperty,
            CompositionMode compositionMode) {
        // Computes availability and selection itself, then merges.
        List<String> availableLayerEntityIds = getAvailableLayers(e, layeredProperty);
        List<String> selectedLayerEntityIds = getSelectedLayers(e, layeredProperty, availableLayerEntityIds);
        innerComposeProperty(e, layeredProperty, availableLayerEntityIds, selectedLayerEntityIds, compositionMode);
    }

    private void innerComposeProperty(Entity e, CompositePropertyImpl layeredProperty,
            List<String> availableLayerEntityIds, List<String> selectedLayerEntityIds, CompositionMode compositionMode) {

        List<PropertyValue> collectedValues = new ArrayList<>();
        List<PropertyList> collectedSubproperties = new ArrayList<>();
        // Values are collected in the layered map's insertion order: the entity's own entry first,
        // then layers in getLayers() order. A value is skipped when an equal one was already
        // collected or its text is in blockedValues(); e.g. layers holding [a, b] and [b, c] give
        // [a, b, c]. Subproperties are appended without deduplication.
        layeredProperty.getLayeredPropertyMap().entrySet().stream()
                .filter(p -> selectedLayerEntityIds.contains(p.getKey())
                        && (compositionMode.equals(CompositionMode.LOADING) || !p.getKey().equals(e.getEntityId())))
                .forEach(lp -> {
                    if (lp.getValue().getValue() != null) {
                        lp.getValue().valuesAsList().stream()
                            .filter(v -> !collectedValues.contains(v) && !layeredProperty.blockedValues().contains(v.asText()))
                            .forEach(collectedValues::add);
                    }
                    if (lp.getValue().getProperties() != null) {
                        lp.getValue().getProperties().stream().forEach(collectedSubproperties::add);
                    }
                });

        // The selection is recorded even when it is empty; PERSISTING may replace it with null
        // below.
        layeredProperty.setPropertyLayerEntityIds(selectedLayerEntityIds);

        if (compositionMode.equals(CompositionMode.PERSISTING)) {
            // The entity's own entry; it is absent for layers-only composites.
            Property manualLayer = layeredProperty.getLayeredPropertyMap().get(e.getEntityId());
            if (manualLayer != null) {
                // Each merged layer value whose text the own entry lacks is added to that entry as
                // a BlockedPropertyValue. E.g. own [a] and a selected layer with [a, b] turn the
                // own entry into [a, blocked b].
                for (PropertyValue collectedValue : collectedValues) {
                    if (manualLayer.valuesAsList().stream().filter(v -> v.asText().equals(collectedValue.asText()))
                            .findAny().isEmpty()) {
                        manualLayer.addValue(new BlockedPropertyValue(collectedValue.asText()));
                    }
                }
                
                if (layeredProperty.hasLayeredData()) {
                    // Key order is taken from the own entry; getPropertyKey leaves blocked values
                    // out of it.
                    layeredProperty.setPropertyKeyOrder(getPropertyKeyOrder(manualLayer));
                }
            }

            // The selection is compared with the defaults position by position, and an equal list
            // is replaced by null, so only a selection that differs from the default is kept. E.g.
            // a non-vocabulary default [E] with selection [E] is cleared, while [L1] stays. Lists
            // of different size are never cleared.
            List<String> defaultLayerEntityIds = getDefaultLayers(e, layeredProperty, availableLayerEntityIds);
            boolean selectedEqualsDefault = true;
            if (defaultLayerEntityIds.size() == selectedLayerEntityIds.size()) {
                for (int i = 0; i < defaultLayerEntityIds.size(); i++) {
                    if (!defaultLayerEntityIds.get(i).equals(selectedLayerEntityIds.get(i))) {
                        selectedEqualsDefault = false;
                        break;
                    }
                }
                if (selectedEqualsDefault) {
                    layeredProperty.setPropertyLayerEntityIds(null);
                }
            }
        }

        // When nothing was merged, value and subproperties stay as collectPropertyLayers set them:
        // the entity's own data, or unset on a layers-only composite.
        if (!collectedValues.isEmpty()) {
            layeredProperty.setValue(createPropertyValueFromValueList(collectedValues, 
                    layeredProperty.getPropertyKeyOrder()));
        }
        if (!collectedSubproperties.isEmpty()) {
            layeredProperty.setProperties(collectedSubproperties);
        }

    }

    /**
     * Derives order keys from the own entry. A plain value gives one key per value. With only
     * subproperties, each PropertyList that has properties gives one key, joining with commas the
     * keys of its IDENTIFIER-flagged subproperties, each built by joining a value's keys with "#";
     * e.g. identifier values "x" and "y" give "x,y". Null when the entry has neither.
     */
    private List<String> getPropertyKeyOrder(Property manualLayer) {
        if (manualLayer.getValue() != null) {
            return getPropertyKey(manualLayer.getValue());
        } else if (manualLayer.getProperties() != null && !manualLayer.getProperties().isEmpty()) {
            // Stack of value keys including subproperties if the property is compound
            List<String> keys = new ArrayList<>();
            for (PropertyList pl : manualLayer.getProperties()) {
                if (pl.getProperties() != null) {
                    keys.add(pl.getProperties().stream()
                        .filter(p -> p.getDefinition().getCompositionFlag() != null
                                && p.getDefinition().getCompositionFlag().equals(RegistryConstants.PropertyCompositionFlags.IDENTIFIER))
                        .flatMap(p -> p.valuesAsList().stream())
                        .map(pv -> String.join("#", getPropertyKey(pv)))
                        .filter(key -> !key.isBlank())
                        .collect(Collectors.joining(",")));
                }
            }
            return keys;
        } else {
            return null;
        }
    }
    
    /**
     * Turns each non-blocked value into its text, appending "#" and the language when one is set;
     * e.g. text "x" with lang "de" gives "x#de". A null value gives an empty list.
     */
    private List<String> getPropertyKey(PropertyValue propertyValue) {
        if (propertyValue == null) {
            return new ArrayList<>(0);
        }
        return propertyValue.valuesAsList().stream()
            .filter(v -> !BlockedPropertyValue.class.isAssignableFrom(v.getClass()))
            .map(v -> {
                String key = v.asText();
                if (v.getLang() != null) {
                    key = key + "#" + v.getLang();
                }
                return key;
            }).toList();
    }

    /**
     * Returns the single value itself, a PropertyValueList for several, or null for none; sorting
     * reorders the passed list in place.
     */
    private PropertyValue createPropertyValueFromValueList(List<PropertyValue> collectedValues, List<String> propertyKeyOrder) {
        if (collectedValues.size() == 1) {
            return collectedValues.get(0);
        } else if (collectedValues.size() > 1) {
            if (propertyKeyOrder != null && !propertyKeyOrder.isEmpty()) {
                // Map to hold the custom index for each item
                Map<String, Integer> indexMap = new HashMap<>();
                for (int i = 0; i < propertyKeyOrder.size(); i++) {
                    indexMap.put(propertyKeyOrder.get(i), i);
                }
                // Sort collected values based on custom indices
                Collections.sort(collectedValues, (item1, item2) -> {
                    // Get the custom index from the map
                    Integer index1 = indexMap.getOrDefault(item1.asText(), Integer.MAX_VALUE);
                    // Values whose text is not in the key order get Integer.MAX_VALUE and go last,
                    // and since Collections.sort is stable they keep their collected order. E.g.
                    // order [c, a] with values [a, b, c] gives [c, a, b].
                    Integer index2 = indexMap.getOrDefault(item2.asText(), Integer.MAX_VALUE);
                    // Compare the indices
                    return Integer.compare(index1, index2);
                });
            }
            
            return new PropertyValueList(collectedValues);
        }
        return null;
    }

    /**
     * Returns null when neither the entity nor any layer has a property with this definition. Only
     * the entity's own property creates an own entry, and a layer's copy creates a layers-only
     * composite when none exists yet. getLayers() must be non-null.
     */
    private CompositePropertyImpl collectPropertyLayers(Entity entity, PropertyDefinition pd) {
        CompositePropertyImpl layeredProperty = null;
        if (entity.getProperties() != null) {
            Optional<Property> entityProperty = entity.getProperties().stream()
                    .filter(p -> p.getDefinition().equals(pd))
                    .findAny();
            if (entityProperty.isPresent()) {
                layeredProperty = createLayeredPropertyFromProperty(entity.getEntityId(), entityProperty.get(), pd);
            }
        }

        for (Entity layer : entity.getLayers().values()) {
            Optional<Property> lProp = layer.getProperties() == null ? Optional.empty()
                    : layer.getProperties().stream()
                    .filter(p -> p.getDefinition().equals(pd))
                    .findFirst();
            if (lProp.isPresent()) {
                if (layeredProperty == null) {
                    layeredProperty = createLayersOnlyProperty(pd);
                }
                // Keyed by the layer's entity id; each layer contributes only its first matching
                // property.
                layeredProperty.getLayeredPropertyMap().put(layer.getEntityId(), lProp.get());
            }
        }
        return layeredProperty;
    }

    /**
     * An own property with no value (null or missing) and no subproperties counts as absent: the
     * composite is marked layers-only and gets no own entry. Otherwise the own property becomes
     * the map's first entry and seeds the composite's value and subproperties. A stored layer
     * selection is carried over when the input is already a composite.
     */
    private CompositePropertyImpl createLayeredPropertyFromProperty(String entityId, Property property,
            PropertyDefinition pd) {
        CompositePropertyImpl composite = new CompositePropertyImpl();
        composite.setLabel(property.getLabel());
        composite.setDefinition(pd);
        composite.setLayeredPropertyMap(new LinkedHashMap<>());
        composite.setPropertyLayerEntityIds(new ArrayList<>());
        if ((property.getValue() == null || property.getValue().isMissing())
                && (property.getProperties() == null || property.getProperties().isEmpty())) {
            composite.setLayersOnly(true);
        } else {
            composite.getLayeredPropertyMap().put(entityId, property);
            composite.setValue(property.getValue());
            composite.setProperties(property.getProperties());
        }
        if (CompositePropertyImpl.class.isAssignableFrom(property.getClass())) {
            composite.setPropertyLayerEntityIds(CompositePropertyImpl.class.cast(property).getPropertyLayerEntityIds());
        }
        return composite;
    }

    private CompositePropertyImpl createLayersOnlyProperty(PropertyDefinition pd) {
        CompositePropertyImpl composite = new CompositePropertyImpl();
        // With no own property to copy from, the label falls back to the definition name, and no
        // layer id list is set.
        composite.setLabel(pd.getName());
        composite.setDefinition(pd);
        composite.setLayersOnly(true);
        composite.setLayeredPropertyMap(new LinkedHashMap<>());
        return composite;
    }

    /**
     * Definitions are merged only into entities that have none yet, and every layer, at any depth,
     * is merged against the same entity definition as the root.
     */
    private void checkAndMergeWithDefinitions(Entity e, EntityDefinition ed) {
        if (e.getPropertyDefinitions() == null || e.getPropertyDefinitions().isEmpty()) {
            PropertyDefinitionHelper.mergeWithDefinition(e, ed, true);
        }
        if (e.getLayers() != null && !e.getLayers().isEmpty()) {
            e.getLayers().values().stream().forEach(l -> checkAndMergeWithDefinitions(l, ed));
        }
    }

}
