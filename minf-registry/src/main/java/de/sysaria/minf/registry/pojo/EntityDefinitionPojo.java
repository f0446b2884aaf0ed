package de.sysaria.minf.registry.pojo;

/**
 * Pojo of an entity definition, made by EntityDefinitionConverter.
 */
public class EntityDefinitionPojo {

}
