package de.sysaria.minf.registry.pojo.converter.base;

import de.sysaria.minf.registry.model.definition.BaseDefinition;

/**
 * Base of the converters from definitions to their pojos.
 */
public abstract class BaseDefinitionConverter<D extends BaseDefinition, P> {

    /**
     * Empty target pojo to be filled from a definition.
     */
    protected abstract P createPojo();

}
