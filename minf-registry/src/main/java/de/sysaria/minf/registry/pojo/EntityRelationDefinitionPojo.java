package de.sysaria.minf.registry.pojo;

/**
 * Pojo of an entity relation definition, made by EntityRelationDefinitionConverter.
 */
public class EntityRelationDefinitionPojo {

}
