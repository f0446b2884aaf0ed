/*
 * Declares entity composition: composeLayers takes one entity or a collection, optionally with a
 * mode, and returns entities; composeProperty builds a CompositePropertyImpl for one property,
 * optionally limited to a list of layers; removeLayers returns nothing.
 */
package de.sysaria.minf.registry.service;

import de.sysaria.minf.registry.model.CompositePropertyImpl;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.entity.Entity;

import java.util.Collection;
import java.util.List;

public interface EntityCompositingService {

    Entity composeLayers(Entity entity);

    /**
     * The mode type is nested in the implementation class, so callers also compile against
     * EntityCompositingServiceImpl.
     */
    Entity composeLayers(Entity entity, EntityCompositingServiceImpl.CompositionMode mode);

    Collection<Entity> composeLayers(Collection<Entity> entities);

    Collection<Entity> composeLayers(Collection<Entity> entities, EntityCompositingServiceImpl.CompositionMode mode);

    CompositePropertyImpl composeProperty(Entity entity, Property property, List<String> layers, EntityCompositingServiceImpl.CompositionMode mode);

    CompositePropertyImpl composeProperty(Entity entity, Property property, EntityCompositingServiceImpl.CompositionMode mode);


    void removeLayers(Entity entity);

}
