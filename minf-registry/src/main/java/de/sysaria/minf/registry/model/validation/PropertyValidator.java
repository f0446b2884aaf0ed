/*
 * Builds a YAVI validator for a Property from its PropertyDefinition, adding every constraint
 * while the constructor runs. Hierarchical definitions recurse: one child PropertyValidator is
 * created per sub-definition, and each is nested into a validator that runs on every PropertyList
 * in getProperties. Simple and vocabulary definitions get collection checks on the value count,
 * plus class and value checks that cover both a single value and a PropertyValueList.
 * Configuration errors from this definition and from every child are collected rather than thrown,
 * so callers should read getConfigurationExceptions after construction. The skipCompleteness flag
 * is passed down the whole tree and turns off the multiplicity and mandatory checks at every
 * level.
 */
package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.builder.ValidatorBuilder;
import am.ik.yavi.constraint.CollectionConstraint;

import de.sysaria.minf.registry.model.BasePropertyValue;
import de.sysaria.minf.registry.model.BooleanPropertyValue;
import de.sysaria.minf.registry.model.DoublePropertyValue;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.MissingPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.PropertyValueList;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.validation.constraints.MandatoryConstraint;
import de.sysaria.minf.registry.model.validation.constraints.MultiplicityConstraint;
import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;
import de.sysaria.minf.registry.model.vocabulary.ValidationEntityService;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Constraints are registered on this builder itself, so a caller builds the final validator by
 * calling build() on the constructed instance.
 */
public class PropertyValidator extends ValidatorBuilder<Property> {

    /**
     * Gathers errors from this definition and, via addAll, from every nested child validator, so
     * the root holds the errors of the whole definition tree.
     */
    private final List<ValidationConfigurationException> configurationExceptions = new ArrayList<>();
    private final VocabularyLookupService vocabularyLookupService;
    private final ValidationEntityService entityService;
    private final AutoqueryEntityLookupService autoqueryLookupService;

    /**
     * The three services are assigned before buildValidation runs, because the build methods pass
     * them on to child validators and to PropertyValueValidator; swapping the order would hand
     * those objects nulls.
     */
    public PropertyValidator(PropertyDefinition pd, VocabularyLookupService vocabularyLookupService, AutoqueryEntityLookupService autoqueryLookupService, ValidationEntityService entityService, boolean skipCompleteness) {
        this.vocabularyLookupService = vocabularyLookupService;
        this.entityService = entityService;
        this.autoqueryLookupService = autoqueryLookupService;
        buildValidation(pd, skipCompleteness);
    }

    private void buildValidation(PropertyDefinition pd, boolean skipCompleteness) {
        try {
            if(pd.isHierarchical())
                buildHierarchicalPropertyValidation(pd, skipCompleteness);
            else
                buildSimplePropertyValidation(pd, skipCompleteness);
        }catch (ValidationConfigurationException ex){
            // A configuration error stops building at the point where it was thrown. Constraints
            // added before that point stay registered, later ones are never added, and the builder
            // can still be built.
            configurationExceptions.add(ex);
        }
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private void buildHierarchicalPropertyValidation(PropertyDefinition pd, boolean skipCompleteness) throws ValidationConfigurationException {
        // Multiplicity is checked only for a non-empty property list, and mandatory (below) only
        // for an empty, non-null one. The two conditions exclude each other, and a null list
        // triggers neither.
        if(!skipCompleteness) {
            Optional<CollectionConstraint<Property, List<PropertyList>, PropertyList>> multiplicityRestriction = getMultiplicityRestriction(pd);
            if (multiplicityRestriction.isPresent()) {
                //If there are no properties -> nothing to validate
                this.constraintOnCondition((candidate, group) -> candidate.getProperties() != null && !candidate.getProperties().isEmpty(), (builder) ->
                        builder._collection(Property::getProperties, pd.getName() + "._multiplicity", c -> multiplicityRestriction.get()));

            }
        }

        if(!skipCompleteness) {
            Optional<CollectionConstraint<Property, List<PropertyList>, PropertyList>> mandatoryRestriction = getMandatoryRestriction(pd);
            if (mandatoryRestriction.isPresent()) {
                //If properties are empty -> mandatory not set
                this.constraintOnCondition((candidate, group) -> candidate.getProperties() != null && candidate.getProperties().isEmpty(), (builder) ->
                        builder._collection(Property::getProperties, pd.getName() + "._mandatory", c -> mandatoryRestriction.get()));

            }
        }

        // Holds the rules applied to each PropertyList entry; each sub-definition looks up its own
        // child Property by name through get.
        ValidatorBuilder<PropertyList> propListValidatorBuilder = ValidatorBuilder.of(PropertyList.class);

        HierarchicalPropertyDefinition hpd = HierarchicalPropertyDefinition.class.cast(pd);
        if(hpd.getProperties() != null) {
            for (PropertyDefinition subPd : hpd.getProperties()) {
                // The child receives the same services and skipCompleteness flag, so nested levels
                // follow the same completeness setting as the root.
                PropertyValidator pv = new PropertyValidator(subPd, vocabularyLookupService, getAutoqueryLookupService(), entityService, skipCompleteness);
                propListValidatorBuilder.nest(e -> e.get(subPd.getName()), "_prop", pv.build());
                // Copied only after the child constructor has finished, so this includes errors
                // from the child's own descendants.
                configurationExceptions.addAll(pv.getConfigurationExceptions());
            }
        }

        // Runs the list validator on every element of getProperties, using the definition name as
        // the path prefix for violations.
        this.forEach(Property::getProperties, pd.getName(), propListValidatorBuilder.build());



    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private void buildSimplePropertyValidation(PropertyDefinition pd, boolean skipCompleteness) throws ValidationConfigurationException {
        if(!skipCompleteness) {
            Optional<CollectionConstraint<Property, List<PropertyValue>, PropertyValue>> multiplicityRestriction = getMultiplicityRestriction(pd);
            if (multiplicityRestriction.isPresent()) {
                //If there are no values -> nothing to validate
                this.constraintOnCondition((candidate, group) -> !candidate.valuesAsList().isEmpty(), (builder) ->
                        builder._collection(Property::valuesAsList, pd.getName() + "._multiplicity", c -> multiplicityRestriction.get()));

            }
        }

        if(!skipCompleteness) {
            Optional<CollectionConstraint<Property, List<PropertyValue>, PropertyValue>> mandatoryRestriction = getMandatoryRestriction(pd);
            if (mandatoryRestriction.isPresent()) {
                //If values is null or not set -> mandatory not set
                this.constraintOnCondition((candidate, group) -> candidate.valuesAsList().isEmpty(), (builder) ->
                        builder._collection(Property::valuesAsList, pd.getName() + "._mandatory", c -> mandatoryRestriction.get()));

            }
        }

        if(pd.isVocabulary()) {
            VocabularyPropertyDefinition vpd = VocabularyPropertyDefinition.class.cast(pd);
            //specific property value validator builder
            ValidatorBuilder<PropertyValueList> valueListValidatorBuilder = ValidatorBuilder.of(PropertyValueList.class);
                                                                                //we assume text here
            PropertyValueValidator<? extends BasePropertyValue<?>> propertyValueValidator = new PropertyValueValidator<>(TextPropertyValue.class, vpd, vocabularyLookupService, getAutoqueryLookupService(), entityService);
            appendValueValidation(vpd, valueListValidatorBuilder, propertyValueValidator);
        }

        if(pd.isSimple()){
            SimplePropertyDefinition spd = SimplePropertyDefinition.class.cast(pd);
            //check if the property has validation set to false or not validated at all and is text
            if(pd.isValidated() || !spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.TEXT)) {
                ValidatorBuilder<PropertyValueList> valueListValidatorBuilder = ValidatorBuilder.of(PropertyValueList.class);

                PropertyValueValidator<? extends BasePropertyValue<?>> propertyValueValidator;
                // INT and DATE both map to IntegerPropertyValue, so a DATE value must arrive as an
                // integer value to pass the class check.
                if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.INT) || spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.DATE)) {
                    propertyValueValidator = new PropertyValueValidator<>(IntegerPropertyValue.class, spd);
                    appendTypeValidation(IntegerPropertyValue.class, spd, valueListValidatorBuilder);
                } else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.BOOLEAN)) {
                    propertyValueValidator = new PropertyValueValidator<>(BooleanPropertyValue.class, spd);
                    appendTypeValidation(BooleanPropertyValue.class, spd, valueListValidatorBuilder);
                } else if (spd.getType().equals(SimplePropertyDefinition.SIMPLE_TYPES.FLOAT)) {
                    propertyValueValidator = new PropertyValueValidator<>(DoublePropertyValue.class, spd);
                    appendTypeValidation(DoublePropertyValue.class, spd, valueListValidatorBuilder);
                } else {
                    // Any type not matched above, TEXT included, is validated as TextPropertyValue
                    // with no class check added.
                    propertyValueValidator = new PropertyValueValidator<>(TextPropertyValue.class, spd);
                }

                appendValueValidation(spd, valueListValidatorBuilder, propertyValueValidator);

            }

        }

    }

    /**
     * Per-element rules must be in valueListValidatorBuilder before the list validator is built in
     * the nest below. appendTypeValidation (when called) and appendPropertyValueValidation fill
     * the builder before this nesting step.
     */
    private void appendValueValidation(PropertyDefinition pd, ValidatorBuilder<PropertyValueList> valueListValidatorBuilder, PropertyValueValidator<? extends BasePropertyValue<?>> propertyValueValidator) {
        //single value
        appendPropertyValueValidation(pd, valueListValidatorBuilder, propertyValueValidator);

        //props with multiple values
        this.constraintOnCondition((candidate, group) -> candidate.getValue() != null && PropertyValueList.class.isAssignableFrom(candidate.getValue().getClass()), (builder) ->
                builder.nest(v -> PropertyValueList.class.cast(v.getValue()), "_prop", valueListValidatorBuilder.build()));
    }

    @SuppressWarnings({"unchecked","rawtypes"})
    private void appendTypeValidation(Class<?> checkClass, SimplePropertyDefinition spd, ValidatorBuilder<PropertyValueList> valueListValidatorBuilder) {
        //get the corresponding locale message
        ValidationConstants.CustomViolationMessages violationMessage = findViolationMessage(checkClass);
        //simple property
        this.constraintOnCondition((candidate, group) -> candidate.getValue() != null && !MissingPropertyValue.class.isAssignableFrom(candidate.getValue().getClass()) && !PropertyValueList.class.isAssignableFrom(candidate.getValue().getClass()), (builder) ->
                builder.constraintOnTarget((v) -> checkClass.isAssignableFrom(v.getValue().getClass()), spd.getName() + "._val", violationMessage));

        //multiple values
        valueListValidatorBuilder.forEach(PropertyValueList::getValues, spd.getName(), (ValidatorBuilder.ValidatorBuilderConverter<PropertyValue>) (builder) ->
                builder.constraintOnTarget((v) -> checkClass.isAssignableFrom(v.getClass()), "_val", violationMessage));

    }

    /**
     * Matches the constant whose key is "checkClass:" followed by the simple class name, for
     * example "checkClass:DoublePropertyValue". Returns null when no constant has that key.
     */
    private ValidationConstants.CustomViolationMessages findViolationMessage(Class<?> checkClass) {
        for(ValidationConstants.CustomViolationMessages iViolationMessage : ValidationConstants.CustomViolationMessages.values()){
            if(iViolationMessage.key().equals("checkClass:" + checkClass.getSimpleName())){
                return iViolationMessage;
            }
        }
        return null;
    }

    /**
     * The value validator runs only on values whose class matches its validated class. Values of
     * other classes pass through here and are caught only by the type check, where one exists.
     */
    @SuppressWarnings({"unchecked","rawtypes"})
    private void appendPropertyValueValidation(PropertyDefinition pd, ValidatorBuilder<PropertyValueList> valueListValidatorBuilder, PropertyValueValidator propertyValueValidator) {
        //simple property
        this.constraintOnCondition((candidate, group) -> candidate.getValue() != null && propertyValueValidator.getValidatedClass().isAssignableFrom(candidate.getValue().getClass()), (builder) ->
                builder.nest(v -> propertyValueValidator.getValidatedClass().cast(v.getValue()), pd.getName() + "._val", propertyValueValidator.getValidator()));

        //multiple values
        valueListValidatorBuilder.forEach(PropertyValueList::getValues, pd.getName(), (ValidatorBuilder.ValidatorBuilderConverter<PropertyValue>) (builder) -> builder.constraintOnCondition((candidate, group) -> candidate != null && propertyValueValidator.getValidatedClass().isAssignableFrom(candidate.getClass()), (builder2) ->
                builder2.nest(v -> propertyValueValidator.getValidatedClass().cast(v), "_val", propertyValueValidator.getValidator())));
    }

    /**
     * Present only for mandatory definitions. Callers attach it under a condition that the list is
     * empty, so the MandatoryConstraint sees only empty lists.
     */
    private <T> Optional<CollectionConstraint<Property, List<T>, T>> getMandatoryRestriction(PropertyDefinition pd) throws ValidationConfigurationException {
        if(pd.isMandatory())
            return Optional.of(new CollectionConstraint<Property, List<T>, T>().predicate(new MandatoryConstraint<>()));
        return Optional.empty();
    }

    /**
     * Exactly one entry equal to "true" means no limit. A null or empty list, or any entry
     * "false", gives 0 to 1, so a list holding "false" together with other entries still gets 0 to
     * 1. Everything else is parsed as custom bounds.
     */
    private <T> Optional<CollectionConstraint<Property, List<T>, T>> getMultiplicityRestriction(PropertyDefinition pd) throws ValidationConfigurationException {
        //explicitly allowed -> no restriction
        if(pd.getMultiplicity() != null && pd.getMultiplicity().size() == 1 && pd.getMultiplicity().contains("true"))
            return Optional.empty();
        else if (pd.getMultiplicity() == null || pd.getMultiplicity().isEmpty() || pd.getMultiplicity().contains("false")) {
            //on default, allow min 0 , max 1
            return Optional.of(new CollectionConstraint<Property, List<T>, T>().predicate(MultiplicityConstraint.fromMinAndMax(0, 1)));
        }
        return collectCustomMultiplicityConstraints(pd);
    }

    /**
     * Each entry either sets at least one bound or throws, and this is reached only with a
     * non-empty list, so at least one predicate is always added.
     */
    private <T> Optional<CollectionConstraint<Property, List<T>, T>> collectCustomMultiplicityConstraints(PropertyDefinition pd) throws ValidationConfigurationException {

        CollectionConstraint<Property, List<T>,T> c = new CollectionConstraint<>();
        MinMaxBoundary minMax = getMinMaxForMultiplicity(pd);
        if (minMax.getMin() != null && minMax.getMax() != null)
            c.predicate(MultiplicityConstraint.fromMinAndMax(minMax.getMin(), minMax.getMax()));
        else if (minMax.getMin() != null)
            c.predicate(MultiplicityConstraint.fromMin(minMax.getMin()));
        else if (minMax.getMax() != null)
            c.predicate(MultiplicityConstraint.fromMax(minMax.getMax()));

        return Optional.of(c);
    }

    @Data
    private class MinMaxBoundary {
        private final Integer min;
        private final Integer max;

        public MinMaxBoundary(Integer min, Integer max) {
            this.min = min;
            this.max = max;
        }
    }

    @SuppressWarnings("unchecked")
    private MinMaxBoundary getMinMaxForMultiplicity(PropertyDefinition pd) throws ValidationConfigurationException {
        Integer min = null;
        Integer max = null;
        // Across duplicate entries, the smallest number wins for both min and max. For example,
        // MIN 2 and MIN 5 give min 2, while MAX 4 and FIXED 3 give min 3 and max 3.
        for(String multi : pd.getMultiplicity()){
            NumParamConstraint nC = new NumParamConstraint(multi);
            ValidationConstants.ValidationMethods method = nC.getAndAssertValidationMethod();
            if(method.equals(ValidationConstants.ValidationMethods.MIN)){
                if(min == null || min > nC.getNum())
                    min = nC.getNum();
            }else if (method.equals(ValidationConstants.ValidationMethods.MAX)){
                if(max == null || max > nC.getNum())
                    max = nC.getNum();
            }else if (method.equals(ValidationConstants.ValidationMethods.FIXED)){
                // FIXED sets both bounds to the same number, subject to the same smallest-wins
                // rule.
                if(max == null || max > nC.getNum())
                    max = nC.getNum();
                if(min == null || min > nC.getNum())
                    min = nC.getNum();
            }else {
                // Any other validation method is a configuration error; buildValidation catches it
                // and records it instead of failing construction.
                throw new ValidationConfigurationException("Configured constraint method not implemented for multiplicity validation: " + nC.getMethod());
            }
        }

        return  new MinMaxBoundary(min, max);
    }

    /**
     * Returns the live list held by this instance, which the parent then copies with addAll.
     */
    public List<ValidationConfigurationException> getConfigurationExceptions() {
        return configurationExceptions;
    }

    public VocabularyLookupService getVocabularyLookupService() {
        return vocabularyLookupService;
    }

    public ValidationEntityService getEntityService() {
        return entityService;
    }

    /**
     * This getter, not the field, is what gets passed to child validators and to vocabulary value
     * validators.
     */
    public AutoqueryEntityLookupService getAutoqueryLookupService() {
        return autoqueryLookupService;
    }
}
