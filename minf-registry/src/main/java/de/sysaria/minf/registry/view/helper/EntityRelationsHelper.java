/*
 * Converts between stored EntityRelation records and relation properties on an Entity, in both
 * directions. When reading, attachPropertiesForEntityRelations loads each related entity.
 * Relations whose related definition is the vocabulary of an entity vocabulary property are
 * written as entity ids at their path. All others are grouped into "~relations_<definition>"
 * properties, one row per relation from getPropertiesForEntityRelation. When saving,
 * getRelationsAndRemoveFromEntity walks the property tree for explicit vocabulary relations and
 * reads the "~relations" groups as implicit ones, turning both into CUSTOM relations through
 * getEntityRelation. getRelationsPropertyDefinitionBlock builds the definitions for those groups,
 * whose field names the other methods read and write.
 */
package de.sysaria.minf.registry.view.helper;

import de.sysaria.minf.registry.model.BooleanPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyImpl;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.EntityDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.Entity;
import de.sysaria.minf.registry.model.entity.EntityRelation;
import de.sysaria.minf.registry.model.vocabulary.VocabularyDefinition;
import de.sysaria.minf.registry.repository.EntityDefinitionRepository;
import de.sysaria.minf.registry.repository.EntityRepository;
import de.sysaria.minf.registry.repository.VocabularyDefinitionRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Contains the logic to extract EntityRelations from an Entity: implicit ones, which
 * are introduced via the '~relations' property definition group, and explicit ones
 * from entity vocabulary properties of the entity model.
 */
@Component
public class EntityRelationsHelper {

    /**
     * Resolves related entities by unique id when attaching, and by entity id (latest version)
     * when saving.
     */
    @Autowired
    private EntityRepository entityRepository;

    @Autowired
    private EntityDefinitionRepository entityDefinitionRepository;

    @Autowired
    private VocabularyDefinitionRepository vocabularyDefinitionRepository;

    /**
     * Used as the name, identifier and message code of the generated relations block.
     */
    private static final String RELATIONS_BLOCK = "model.generic.relations";

    /**
     * Used both to build group labels such as "~relations_person" and, via startsWith, to find
     * those groups again when saving.
     */
    private static final String RELATIONS_FIELDNAME_PREFIX = "~relations";

    /**
     * Name of the row field holding the related entity id; it is also excluded from explicit
     * relations so implicit rows are not counted twice.
     */
    private static final String RELATED_ENTITY_FIELDNAME = "~relatedEntity";

    private static final String RELATION_TYPE_FIELDNAME = "~relationType";

    private static final String RELATION_INVERSE_FIELDNAME = "~relationInverse";

    /**
     * Message codes of the three generated row fields; the type and inverse codes are shared by
     * every group.
     */
    private static final String RELATED_ENTITY_MESSAGECODE = "model.generic.relations.related_entity";
    private static final String RELATION_TYPE_MESSAGECODE = "model.generic.relations.relation_type";
    private static final String RELATION_INVERSE_MESSAGECODE = "model.generic.relations.inverse";

    /**
     * Bundles one relation with its loaded related entity, that entity's current definition, and
     * the direction and path as seen from the entity being enhanced. The removeAll in
     * attachPropertiesForEntityRelations relies on its equals.
     */
    class EntityRelationContainer {

        final EntityRelation relation;
        final Entity relatedEntity;
        final EntityDefinition relatedEntityDefinition;
        final boolean inverse;
        final String path;

        public EntityRelationContainer(final EntityRelation relation, final Entity relatedEntity, final EntityDefinition relatedEntityDefinition, final boolean inverse, final String path) {
            this.relation = relation;
            this.relatedEntity = relatedEntity;
            this.relatedEntityDefinition = relatedEntityDefinition;
            this.inverse = inverse;
            this.path = path;
        }

        public EntityRelation getRelation() {
            return relation;
        }

        public Entity getRelatedEntity() {
            return relatedEntity;
        }

        public EntityDefinition getRelatedEntityDefinition() {
            return relatedEntityDefinition;
        }

        public boolean isInverse() {
            return inverse;
        }

        public String getPath() {
            return path;
        }

        /**
         * Compares the inverse flag first and then each reference field null-safely; two nulls
         * count as equal, and canEqual lets a subclass refuse equality in both directions.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof EntityRelationContainer)) return false;
            final EntityRelationContainer other = (EntityRelationContainer) o;
            if (!other.canEqual(this)) return false;
            if (this.isInverse() != other.isInverse()) return false;
            final Object this$relation = this.getRelation();
            final Object other$relation = other.getRelation();
            if (this$relation == null ? other$relation != null : !this$relation.equals(other$relation)) return false;
            final Object this$relatedEntity = this.getRelatedEntity();
            final Object other$relatedEntity = other.getRelatedEntity();
            if (this$relatedEntity == null ? other$relatedEntity != null : !this$relatedEntity.equals(other$relatedEntity))
                return false;
            final Object this$relatedEntityDefinition = this.getRelatedEntityDefinition();
            final Object other$relatedEntityDefinition = other.getRelatedEntityDefinition();
            if (this$relatedEntityDefinition == null ? other$relatedEntityDefinition != null : !this$relatedEntityDefinition.equals(other$relatedEntityDefinition))
                return false;
            final Object this$path = this.getPath();
            final Object other$path = other.getPath();
            if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof EntityRelationContainer;
        }

        /**
         * Combines the same five fields as equals with multiplier 59, using 79 or 97 for the flag
         * and 43 for a null field, so equal containers hash alike.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isInverse() ? 79 : 97);
            final Object $relation = this.getRelation();
            result = result * PRIME + ($relation == null ? 43 : $relation.hashCode());
            final Object $relatedEntity = this.getRelatedEntity();
            result = result * PRIME + ($relatedEntity == null ? 43 : $relatedEntity.hashCode());
            final Object $relatedEntityDefinition = this.getRelatedEntityDefinition();
            result = result * PRIME + ($relatedEntityDefinition == null ? 43 : $relatedEntityDefinition.hashCode());
            final Object $path = this.getPath();
            result = result * PRIME + ($path == null ? 43 : $path.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "EntityRelationsHelper.EntityRelationContainer(relation=" + this.getRelation() + ", relatedEntity=" + this.getRelatedEntity() + ", relatedEntityDefinition=" + this.getRelatedEntityDefinition() + ", inverse=" + this.isInverse() + ", path=" + this.getPath() + ")";
        }
    }

    /**
     * Decides whether a relation's type fits the type a vocabulary property expects, comparing the
     * vocabularies first and then the keys. Example: relation vocabulary "v" with key null against
     * property vocabulary "v" with type null returns true at the key check. In that case the
     * vocabularies themselves are never compared for equality.
     */
    private boolean isVocabularyEntryMatch(EntityRelationContainer erContainer, VocabularyPropertyDefinition vpd) {

        // Both sides without a vocabulary count as a match; the XOR rejects the case where only
        // one side has one.
        if (erContainer.getRelation().getTypeVocabulary() == null && vpd.getEntityRelationVocabulary() == null) return true;
        if (erContainer.getRelation().getTypeVocabulary() == null ^ vpd.getEntityRelationVocabulary() == null) return false;

        // Check if TypeVocabularyKey and EntityRelationType are null
        if (erContainer.getRelation().getTypeVocabularyKey() == null && vpd.getEntityRelationType() == null) return true;

        // Check if only one of TypeVocabularyKey and EntityRelationType is null
        if (erContainer.getRelation().getTypeVocabularyKey() == null ^ vpd.getEntityRelationType() == null) return false;

        // Reached only when both vocabularies and both keys are non-null, so neither equals call
        // runs on null.
        return erContainer.getRelation().getTypeVocabulary().equals(vpd.getEntityRelationVocabulary()) &&
                erContainer.getRelation().getTypeVocabularyKey().equals(vpd.getEntityRelationType());

    }

    /**
     * Enhance entity with its relations:
     * 1. relations matching an entity vocabulary property of the definition are set as values at their path
     * 2. remaining relations are added as '~relations_' properties, grouped by related entity definition
     *
     * @param entity                entity to enhance with relations
     * @param ed                    definition of the entity
     * @param relationsToLatestOnly true - include only relations to latest versions, else all
     * @param relations             relations of the entity
     */
    public void attachPropertiesForEntityRelations(Entity entity, EntityDefinition ed, boolean relationsToLatestOnly, Collection<EntityRelation> relations) {

        // Sized to the input, although relations are dropped below when their related entity is
        // missing or outdated.
        List<EntityRelationContainer> erContainers = new ArrayList<>(relations.size());
        for (EntityRelation er : relations) {
            // A relation whose related entity is not found by the returned unique id is skipped
            // without error.
            Entity relEntity = entityRepository.findById(er.getRelatedUniqueIdForEntity(entity)).orElse(null);
            if (relEntity == null) {
                // related entity not found
                continue;
            }
            // A non-null next version id marks an older version; such targets are dropped only
            // when relationsToLatestOnly is true.
            if (relEntity.getNextVersionUniqueId() != null && relationsToLatestOnly) {
                continue;
            }
            // The current definition is fetched by name because its name is what property
            // vocabularies are compared against below.
            EntityDefinition relEntityDef = entityDefinitionRepository.findCurrentByName(relEntity.getDefinitionName());
            erContainers.add(new EntityRelationContainer(er, relEntity, relEntityDef, er.isInverseForEntity(entity), er.getPathForEntity(entity)));
        }

        // Holds containers claimed by an entity vocabulary property; these are kept out of the
        // implicit groups later.
        List<EntityRelationContainer> processedContainers = new ArrayList<>();

        // path: values
        Map<String, List<String>> pathValueMap = new LinkedHashMap<>();

        // A container is marked processed as soon as its related definition name equals the
        // property's vocabulary, even if its relation type does not match. Only type matches add
        // values, so a claimed but unmatched relation appears nowhere. The LinkedHashMap keeps
        // paths in first-seen order.
        for (VocabularyPropertyDefinition vpd : ed.getEntityVocabularyProperties()) {
            if (vpd.getName().startsWith(RELATED_ENTITY_FIELDNAME)) continue;//skip implicit relation fields
            for (EntityRelationContainer erContainer : erContainers) {
                // erContainer.getRelatedEntityDefinition().getName() - related entity
                // vpd.getVocabulary() - definition for choice field (our entity's choice field), where choice options is possible relations
                if (vpd.getVocabulary().equals(erContainer.getRelatedEntityDefinition().getName())) {
                    // we found the entity connection field in the current (root) entity
                    processedContainers.add(erContainer);
                    if (isVocabularyEntryMatch(erContainer, vpd)) {
                        List<String> values;
                        // Values are grouped per relation path and deduplicated by entity id. Two
                        // relations to entity id "e1" at path "authors" therefore give one value.
                        if (pathValueMap.containsKey(erContainer.getPath())) {
                            values = pathValueMap.get(erContainer.getPath());
                        } else {
                            values = new ArrayList<>();
                            pathValueMap.put(erContainer.getPath(), values);
                        }
                        if (!values.contains(erContainer.relatedEntity.getEntityId())) {
                            values.add(erContainer.relatedEntity.getEntityId());
                        }
                    }
                }
            }
        }

        // Paths that are null are skipped, although their relations were already marked processed
        // above. A single id is set as a plain value: "author" with ["e1"] becomes "e1". Two or
        // more ids become a PropertyValueList of TextPropertyValue; the third argument true is
        // passed unchanged to set.
        for (Map.Entry<String, List<String>> pathValueEntry : pathValueMap.entrySet()) {
            if (pathValueEntry.getKey() == null)
                continue;
            if (pathValueEntry.getValue().size() == 1) {
                entity.set(pathValueEntry.getKey(), pathValueEntry.getValue().get(0), true);
            } else {
                // >1
                PropertyValueList lst = new PropertyValueList();
                lst.addAll(pathValueEntry.getValue().stream().map(TextPropertyValue::new).toList());
                entity.set(pathValueEntry.getKey(), lst, true);
            }
        }

        // What remains are relations whose related definition name matched no property vocabulary.
        erContainers.removeAll(processedContainers); // left containers

        // One group per related definition name, labelled for example "~relations_person"; order
        // follows the first relation of each definition.
        Map<String, PropertyImpl> entityTypePropertyMap = new LinkedHashMap<>(); // grouped by related entity

        for (EntityRelationContainer erContainer : erContainers) {
            PropertyImpl relationsProperty;
            if (entityTypePropertyMap.containsKey(erContainer.getRelatedEntityDefinition().getName())) {
                relationsProperty = entityTypePropertyMap.get(erContainer.getRelatedEntityDefinition().getName());
            } else {
                relationsProperty = new PropertyImpl();
                relationsProperty.setLabel(RELATIONS_FIELDNAME_PREFIX + "_" + erContainer.getRelatedEntityDefinition().getName());
                relationsProperty.setProperties(new ArrayList<>());
                entityTypePropertyMap.put(erContainer.getRelatedEntityDefinition().getName(), relationsProperty);
            }
            // Each relation becomes one PropertyList row inside its group, in the layout
            // getEntityRelationForProperties reads back when saving.
            relationsProperty.getProperties()
                    .add(getPropertiesForEntityRelation(entity, erContainer.getRelatedEntity(), erContainer.isInverse(), erContainer.getRelation()));

        }

        // Groups are appended after the entity's existing properties.
        for (Property p : entityTypePropertyMap.values()) {
            entity.add(p);
        }

    }

    /**
     * Get Relations (both explicit and implicit) and remove the implicit
     * relation properties from the entity.
     *
     * @param e entity to process
     * @return list of entity relationship objects (explicit and implicit relations)
     */
    public List<EntityRelation> getRelationsAndRemoveFromEntity(Entity e) {
        // The explicit relations are collected first, while the implicit group properties are
        // still in place. The result lists explicit relations first, then implicit ones, in a
        // mutable ArrayList so addAll works.
        List<EntityRelation> relations = getExplicitRelationsAndRemoveFromEntity(e);
        relations.addAll(getImplicitRelationsAndRemoveFromEntity(e));
        return relations;

    }

    /**
     * Picks top-level properties whose label starts with "~relations", converts them, and only
     * then removes exactly those properties from the entity. Removing first would leave nothing to
     * convert.
     */
    private List<EntityRelation> getImplicitRelationsAndRemoveFromEntity(Entity e) {

        List<Property> relationsProps = new ArrayList<>();

        for (Property p : e.getProperties()) {
            if (p.getLabel().startsWith(RELATIONS_FIELDNAME_PREFIX)) {
                relationsProps.add(p);
            }
        }

        List<EntityRelation> ers = createEntityRelations(e, relationsProps);

        e.getProperties().removeAll(relationsProps);

        return ers;

    }

    /**
     * Each qualifying text value under an explicit relation property becomes one non-inverse
     * relation with no additional properties. Its type and vocabulary come from the property's
     * vocabulary definition, and its fromPath is the map key, e.g. "contributors[1].person".
     * Values whose entity id has no latest version are dropped.
     */
    private List<EntityRelation> getExplicitRelationsAndRemoveFromEntity(Entity e) {

        Map<String, RelationPropertyValuesContainer> explicitRelations = collectExplicitRelations(e.getProperties(), null);

        List<EntityRelation> ers = new ArrayList<>();

        if (explicitRelations.isEmpty())
            return ers;

        for (Map.Entry<String, RelationPropertyValuesContainer> entry : explicitRelations.entrySet()) {
            VocabularyPropertyDefinition vpd = entry.getValue().getDefinition().asVocabulary();
            entry.getValue().getValues().stream().forEach(v -> {

                EntityRelation er = getEntityRelation(e, v.asText(), vpd.getEntityRelationType(), vpd.getEntityRelationVocabulary(), false, null);
                if (er != null) {
                    er.setFromPath(entry.getKey());
                    ers.add(er);
                }
            });

        }
        return ers;
    }

    /**
     * Each row of each group property yields at most one relation; a row whose related entity
     * cannot be found is skipped.
     */
    private List<EntityRelation> createEntityRelations(Entity e, List<Property> relationsProperties) {
        List<EntityRelation> ers = new ArrayList<>();
        for (Property p : relationsProperties) {
            for (PropertyList pl : p.getProperties()) {
                EntityRelation er = getEntityRelationForProperties(e, pl.getProperties());
                if (er == null) {
                    continue;
                }
                ers.add(er);
            }
        }
        return ers;
    }

    /**
     * Builds a three-field row: the related entity id, the relation's type key and the direction
     * flag. The relation's additional properties are not written into the row.
     */
    public PropertyList getPropertiesForEntityRelation(Entity entity, Entity relEntity, boolean inverse, EntityRelation er) {
        PropertyList pl = new PropertyList();
        pl.setProperties(new ArrayList<>());
        PropertyImpl p = new PropertyImpl();
        p.setLabel(RELATED_ENTITY_FIELDNAME);
        p.setValue(new TextPropertyValue(relEntity.getEntityId()));
        pl.add(p);
        p = new PropertyImpl();
        p.setLabel(RELATION_TYPE_FIELDNAME);
        p.setValue(new TextPropertyValue(er.getTypeVocabularyKey()));
        pl.add(p);
        p = new PropertyImpl();
        p.setLabel(RELATION_INVERSE_FIELDNAME);
        p.setValue(new BooleanPropertyValue(inverse));
        pl.add(p);
        return pl;
    }

    /**
     * A definition counts as an explicit relation when it is an entity vocabulary whose name is
     * not exactly "~relatedEntity". This is an exact match, unlike the startsWith check in
     * attachPropertiesForEntityRelations.
     */
    private boolean isExplicitRelation(PropertyDefinition vpd) {
        return vpd.isVocabulary() && vpd.asVocabulary().isEntity()
                && !vpd.getName().equals(RELATED_ENTITY_FIELDNAME); //exclude implicit relations

    }


    /**
     * Reads one row. "~relatedEntity" gives the id, and "~relationType" gives the key plus, from
     * its definition's vocabulary, the type vocabulary. "~relationInverse" gives the direction,
     * and every other property is kept as an additional relation property. Missing fields stay
     * null or false. The cast needs the type field's definition to be a
     * VocabularyPropertyDefinition, which getRelationsPropertyDefinitionBlock provides.
     */
    public EntityRelation getEntityRelationForProperties(Entity saveEntity, List<Property> properties) {
        String entityId = null;
        String type = null;
        String vocabulary = null;
        boolean inverse = false;
        List<Property> addProperties = new ArrayList<>();
        for (Property p : properties) {
            if (p.getLabel().equals(RELATED_ENTITY_FIELDNAME)) {
                entityId = p.getValue().asText();
            } else if (p.getLabel().equals(RELATION_TYPE_FIELDNAME)) {
                type = p.getValue().asText();
                vocabulary = VocabularyPropertyDefinition.class.cast(p.getDefinition()).getVocabulary();
            } else if (p.getLabel().equals(RELATION_INVERSE_FIELDNAME)) {
                inverse = p.getValue().asBoolean();
            } else {
                addProperties.add(p);
            }
        }
        return getEntityRelation(saveEntity, entityId, type, vocabulary, inverse, addProperties);
    }


    /**
     * Resolves the latest version of the entity id and returns null when it is absent, which every
     * caller treats as "skip". The inverse flag swaps the ends. Saving A with related B gives A→B
     * when inverse is false and B→A when it is true. Both unique ids and entity ids are copied,
     * and every relation built here is CUSTOM.
     */
    private EntityRelation getEntityRelation(Entity saveEntity, String entityId, String type, String vocabulary, boolean inverse, List<Property> relationProperties) {
        Optional<Entity> relatedEntity = entityRepository.findLatestByEntityId(entityId);
        if (!relatedEntity.isPresent())
            return null;
        EntityRelation er = new EntityRelation();
        Entity fromEntity = inverse ? relatedEntity.get() : saveEntity;
        Entity toEntity = inverse ? saveEntity : relatedEntity.get();
        er.setFromUniqueId(fromEntity.getUniqueId());
        er.setToUniqueId(toEntity.getUniqueId());
        er.setFromEntityId(fromEntity.getEntityId());
        er.setToEntityId(toEntity.getEntityId());
        er.setMainRelationType(EntityRelation.MainRelationTypes.CUSTOM);
        er.setTypeVocabulary(vocabulary);
        er.setTypeVocabularyKey(type);
        er.setProperties(relationProperties);// additional relation properties
        return er;
    }

    /**
     * create dynamically-based property definition group for implicit relations
     *
     * @param parentEntityDefinition definition
     * @return property definition
     */
    public PropertyDefinitionBlock getRelationsPropertyDefinitionBlock(EntityDefinition parentEntityDefinition) {
        // Name, identifier and message code all use the same block constant.
        PropertyDefinitionBlock relationsMetadataBlock = new PropertyDefinitionBlock();
        relationsMetadataBlock.setName(RELATIONS_BLOCK);
        relationsMetadataBlock.setIdentifier(RELATIONS_BLOCK);
        relationsMetadataBlock.setMessageCode(RELATIONS_BLOCK);
        relationsMetadataBlock.setProperties(new ArrayList<>());

        // no implicit relation if there is vocabulary-based relation
        List<String> explicitRelations = parentEntityDefinition.getEntityVocabularyProperties().stream().filter(pd -> isExplicitRelation(pd)).map(pd -> pd.getVocabulary()).toList();

        // Builds one multi-valued group per definition name. A name is skipped only when an
        // explicit relation property of the parent refers to that definition.
        for (String relatedDefName : entityDefinitionRepository.findAllDefinitionNames(false)) {
            // Matched on the vocabulary name: a parent with an explicit property whose vocabulary
            // is "person" gets no "~relations_person" group.
            if (explicitRelations.contains(relatedDefName))
                continue;
            // Each group gets its own multiplicity list holding the single entry "true".
            List<String> multiList = new ArrayList<>(1);
            multiList.add("true");

            HierarchicalPropertyDefinition relationItemDefinition = new HierarchicalPropertyDefinition();
            // The name matches the group labels written when attaching and the prefix looked for
            // when saving. The identifier is qualified with the parent definition name, and the
            // message code is "~" plus the related name.
            relationItemDefinition.setName(RELATIONS_FIELDNAME_PREFIX + "_" + relatedDefName);
            relationItemDefinition.setIdentifier(parentEntityDefinition.getName() + "."+ relationItemDefinition.getName());
            relationItemDefinition.setMessageCode("~" + relatedDefName);
            relationItemDefinition.setProperties(new ArrayList<>());
            relationItemDefinition.setMultiplicity(multiList);

            // The related-entity field is a mandatory, strict, query-backed entity vocabulary over
            // the related definition.
            VocabularyPropertyDefinition fieldDefinition = new VocabularyPropertyDefinition();
            fieldDefinition.setName(RELATED_ENTITY_FIELDNAME);
            fieldDefinition.setIdentifier(parentEntityDefinition.getName() + "."+ fieldDefinition.getName());
            fieldDefinition.setMessageCode(RELATED_ENTITY_MESSAGECODE);
            fieldDefinition.setVocabulary(relatedDefName);
            fieldDefinition.setQuery(true);
            fieldDefinition.setStrict(true);
            fieldDefinition.setEntity(true);
            fieldDefinition.setMandatory(true);
            relationItemDefinition.getProperties().add(fieldDefinition);

            // relation type vocabulary: most specific name first, then fall back to more generic ones
            VocabularyDefinition typeVocabularyDefinition = vocabularyDefinitionRepository.findCurrentByName("_relations_" + parentEntityDefinition.getName() + "_" + relatedDefName);
            // Lookup order for parent "project" and related "person": "_relations_project_person",
            // then "_relations_person_project", then "_relations_person", then "_relations"; the
            // first one found wins.
            if (typeVocabularyDefinition == null)
                typeVocabularyDefinition = vocabularyDefinitionRepository.findCurrentByName("_relations_" + relatedDefName + "_" + parentEntityDefinition.getName());
            if (typeVocabularyDefinition == null)
                typeVocabularyDefinition = vocabularyDefinitionRepository.findCurrentByName("_relations_" + relatedDefName);
            if (typeVocabularyDefinition == null)
                typeVocabularyDefinition = vocabularyDefinitionRepository.findCurrentByName("_relations");

            // Without any such vocabulary the row has no type field, so relations saved from it
            // get a null type and a null vocabulary.
            if (typeVocabularyDefinition != null) {
                fieldDefinition = new VocabularyPropertyDefinition();
                fieldDefinition.setName(RELATION_TYPE_FIELDNAME);
                fieldDefinition.setMessageCode(RELATION_TYPE_MESSAGECODE);
                fieldDefinition.setIdentifier(parentEntityDefinition.getName()+  "."+ fieldDefinition.getName());
                fieldDefinition.setVocabulary(typeVocabularyDefinition.getName());
                fieldDefinition.setStrict(true);
                fieldDefinition.setMandatory(true);
                relationItemDefinition.getProperties().add(fieldDefinition);
            }

            // The inverse flag is added to every group, whether or not a type vocabulary exists.
            SimplePropertyDefinition inverseFieldDefinition = new SimplePropertyDefinition();
            inverseFieldDefinition.setType(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN);
            inverseFieldDefinition.setName(RELATION_INVERSE_FIELDNAME);
            inverseFieldDefinition.setMessageCode(RELATION_INVERSE_MESSAGECODE);
            inverseFieldDefinition.setIdentifier(parentEntityDefinition.getName() + "."+ inverseFieldDefinition.getName());
            relationItemDefinition.getProperties().add(inverseFieldDefinition);

            relationsMetadataBlock.getProperties().add(relationItemDefinition);
        }

        return relationsMetadataBlock;
    }

    /**
     * Each call builds a new block and adds it to the given definition's property blocks.
     */
    public void appendRelationsPropertyDefinitionBlock(EntityDefinition parentEntityDefinition) {
        parentEntityDefinition.getPropertyBlocks().add(getRelationsPropertyDefinitionBlock(parentEntityDefinition));
    }

    /**
     * Pairs an explicit relation property's definition with only those of its values that are
     * valid entity ids.
     */
    class RelationPropertyValuesContainer {
        private PropertyDefinition definition;
        List<PropertyValue> values;

        public PropertyDefinition getDefinition() {
            return definition;
        }

        public List<PropertyValue> getValues() {
            return values;
        }

        public void setDefinition(final PropertyDefinition definition) {
            this.definition = definition;
        }

        public void setValues(final List<PropertyValue> values) {
            this.values = values;
        }

        /**
         * Null-safe equality over definition and values, with canEqual guarding symmetry for
         * subclasses.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof RelationPropertyValuesContainer)) return false;
            final RelationPropertyValuesContainer other = (RelationPropertyValuesContainer) o;
            if (!other.canEqual(this)) return false;
            final Object this$definition = this.getDefinition();
            final Object other$definition = other.getDefinition();
            if (this$definition == null ? other$definition != null : !this$definition.equals(other$definition))
                return false;
            final Object this$values = this.getValues();
            final Object other$values = other.getValues();
            if (this$values == null ? other$values != null : !this$values.equals(other$values)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof RelationPropertyValuesContainer;
        }

        /**
         * Same 59/43 scheme as the other container, over definition and values.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final Object $definition = this.getDefinition();
            result = result * PRIME + ($definition == null ? 43 : $definition.hashCode());
            final Object $values = this.getValues();
            result = result * PRIME + ($values == null ? 43 : $values.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "EntityRelationsHelper.RelationPropertyValuesContainer(definition=" + this.getDefinition() + ", values=" + this.getValues() + ")";
        }

        public RelationPropertyValuesContainer(final PropertyDefinition definition, final List<PropertyValue> values) {
            this.definition = definition;
            this.values = values;
        }
    }

    /**
     * Walks the properties recursively and builds a path for each. The top level uses the bare
     * label, e.g. "author"; nested levels append ".label" to a prefix such as "contributors[0]".
     * Explicit relation properties are leaves, and hierarchical ones recurse through
     * collectExplicitRelationsForPropertyList.
     */
    private Map<String, RelationPropertyValuesContainer> collectExplicitRelations(List<Property> properties, String pathPrefix) {

        Map<String, RelationPropertyValuesContainer> relProps = new LinkedHashMap<>();
        List<Property> removeProps = new ArrayList<>();

        for (Property p : properties) {
            String path = pathPrefix == null ? p.getLabel() : pathPrefix + "." + p.getLabel();

            // The continue below means an explicit relation property is never descended into, even
            // if it is also hierarchical.
            if (isExplicitRelation(p.getDefinition())) {

                List<PropertyValue> entityRelationValues = new ArrayList<>();
                for (PropertyValue pv : p.valuesAsList()) {
                    // Only TextPropertyValue instances, including subclasses, that report a valid
                    // entity id are kept; any other value is ignored.
                    if (!TextPropertyValue.class.isAssignableFrom(pv.getClass())) continue;
                    if (TextPropertyValue.class.cast(pv).isValidEntityId()) {
                        entityRelationValues.add(pv);
                    }
                }
                // collect properties without values
                if (p.valuesAsList().isEmpty())
                    removeProps.add(p);

                // A property with no qualifying values gets no map entry and so yields no
                // relation.
                if (!entityRelationValues.isEmpty()) {
                    relProps.put(path, new RelationPropertyValuesContainer(p.getDefinition(), entityRelationValues));
                }
                continue;
            }

            if (p.getDefinition().isHierarchical()) {
                relProps.putAll(collectExplicitRelationsForPropertyList(p.getProperties(), path));
            }
        }

        return relProps;

    }

    /**
     * Numbers the rows from zero: prefix "contributors" yields "contributors[0]",
     * "contributors[1]", and so on, with each row's properties collected under its own prefix.
     */
    private Map<String, RelationPropertyValuesContainer> collectExplicitRelationsForPropertyList(List<PropertyList> propertyLists, String pathPrefix) {
        Map<String, RelationPropertyValuesContainer> relProps = new LinkedHashMap<>();
        int i = 0;
        for (PropertyList pl : propertyLists) {
            String path = pathPrefix + "[" + i++ + "]"; // index
            relProps.putAll(collectExplicitRelations(pl.getProperties(), path));
        }
        return relProps;
    }
}
