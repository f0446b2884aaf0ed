/*
 * Turns a property definition into a yavi validator for property values of type T. The constructor
 * reads the definition once. INT, FLOAT and BOOLEAN definitions get numeric or boolean
 * constraints. TEXT, LONGTEXT and DATE definitions, and any definition that is not a
 * SimplePropertyDefinition, get string constraints, plus a lookup check when the definition is a
 * vocabulary in query mode. Each entry of the definition's valid list becomes one constraint, and
 * an entry whose method does not fit the type aborts construction with a
 * ValidationConfigurationException. getValidator builds the yavi validator from the registered
 * constraints on its first call and keeps it.
 */
package de.sysaria.minf.registry.model.validation;

import am.ik.yavi.builder.ValidatorBuilder;
import am.ik.yavi.constraint.BooleanConstraint;
import am.ik.yavi.constraint.CharSequenceConstraint;
import am.ik.yavi.constraint.DoubleConstraint;
import am.ik.yavi.constraint.IntegerConstraint;
import am.ik.yavi.core.Validator;

import de.sysaria.minf.registry.model.BasePropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition.SIMPLE_TYPES;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;
import de.sysaria.minf.registry.model.entity.AutoqueryEntityLookupService;
import de.sysaria.minf.registry.model.validation.ValidationConstants.ValidationMethods;
import de.sysaria.minf.registry.model.validation.exception.ValidationConfigurationException;
import de.sysaria.minf.registry.model.vocabulary.ValidationEntityService;
import de.sysaria.minf.registry.model.vocabulary.VocabularyLookupService;

import java.util.function.UnaryOperator;

public class PropertyValueValidator<T extends BasePropertyValue<?>> extends ValidatorBuilder<T> {

    /**
     * Only handed out by getValidatedClass; none of the validation steps read it.
     */
    private final Class<T> validatedClass;
    /**
     * Cache for getValidator; it stays null until the first call.
     */
    private Validator<T> validator = null;
    /**
     * These three services may be null, because the two-argument constructor passes null for all
     * of them; buildValidation uses them only to create the vocabulary query constraint.
     */
    private final VocabularyLookupService vocabularyLookupService;
    private final ValidationEntityService entityService;
    private final AutoqueryEntityLookupService autoqueryLookupService;

    /**
     * Creates a new PropertyValueValidator.
     * 
     * @param clazz the BasePropertyValue class
     * @param pd    the PropertyDefinition to validate
     * @param vls   the VocabularyLookupService to use for vocabulary validation
     * @param al    the AutoqueryEntityLookupService
     * @param ved   the ValidationEntityService used for entities
     * @throws ValidationConfigurationException ValidationConfigurationException
     */

    public PropertyValueValidator(Class<T> clazz, PropertyDefinition pd) throws ValidationConfigurationException {
        // Delegates with no lookup services, so a query-mode vocabulary definition is then built
        // with null services.
        this(clazz, pd, null, null, null);
    }

    public PropertyValueValidator(Class<T> clazz, PropertyDefinition pd, VocabularyLookupService vls,
            AutoqueryEntityLookupService al, ValidationEntityService ved) throws ValidationConfigurationException {
        super();
        this.validatedClass = clazz;
        this.vocabularyLookupService = vls;
        this.entityService = ved;
        this.autoqueryLookupService = al;
        // Runs after the service fields are assigned, because building the vocabulary constraint
        // reads them.
        buildValidation(pd);
    }

    public Validator<T> getValidator() {
        // The validator is built lazily from the constraints registered during construction and
        // reused on every later call.
        if (this.validator == null) {
            validator = build();
        }
        return this.validator;
    }

    private void buildValidation(PropertyDefinition pd) throws ValidationConfigurationException {
        // Stays null for definitions that are not a SimplePropertyDefinition, which sends them
        // down the text branch.
        SIMPLE_TYPES validationType = null;
        if (SimplePropertyDefinition.class.isAssignableFrom(pd.getClass())) {
            validationType = SimplePropertyDefinition.class.cast(pd).getType();
        }
        // DATE values are checked as text, so only string constraints apply to them; a simple type
        // matching none of these branches gets no constraints at all.
        if (validationType == null || validationType.equals(SIMPLE_TYPES.TEXT) || validationType.equals(SIMPLE_TYPES.LONGTEXT)
                || validationType.equals(SIMPLE_TYPES.DATE)) {
            buildTextValidation(pd);
            // register the QueryVocabularyConstraint if the definition is a
            // VocabularyPropertyDefinition in query mode
            if (VocabularyPropertyDefinition.class.isAssignableFrom(pd.getClass())) {
                VocabularyPropertyDefinition vpd = VocabularyPropertyDefinition.class
                        .cast(pd);
                // Only query-mode vocabularies get the lookup check. The value's string form is
                // tested by a predicate built from the vocabulary, the three services and the
                // definition's entity flag.
                if (vpd.isQuery()) {
                    QueryVocabularyConstraint qvc = new QueryVocabularyConstraint(vpd.getVocabulary(),
                            getVocabularyLookupService(), getAutoqueryLookupService(), entityService, vpd.isEntity());
                    applyStringConstraint(c -> c.predicate(qvc));
                }
                if (vpd.isExternalIdentifier()) {
                }
            }
        } else if (validationType.equals(SIMPLE_TYPES.INT)) {
            buildIntegerValidation(pd);
        } else if (validationType.equals(SIMPLE_TYPES.FLOAT)) {
            buildDoubleValidation(pd);
        } else if (validationType.equals(SIMPLE_TYPES.BOOLEAN)) {
            buildBooleanValidation(pd);
        }

    }

    private void buildTextValidation(PropertyDefinition pd) throws ValidationConfigurationException {
        // A null valid list registers no constraints here, so a plain text property then accepts
        // any value.
        if (pd.getValid() != null) {
            for (String c : pd.getValid()) {
                // Each entry is parsed on its own and yields exactly one constraint, in list
                // order. The first entry with a method not allowed for text throws, and the
                // constructor does not complete.
                NumParamConstraint nC = new NumParamConstraint(c);
                ValidationMethods method = nC.getAndAssertValidationMethod();
                if (method.equals(ValidationMethods.NOTNULL)) {
                    applyStringConstraint(s -> s.notNull());
                } else if (method.equals(ValidationMethods.NOTBLANK)) {
                    applyStringConstraint(s -> s.notBlank());
                } else if (method.equals(ValidationMethods.GREATERTHAN)) {
                    // For text, yavi's bounds compare the length of the string, not its content.
                    // For example, greaterThan with a bound of 3 accepts "abcd" and rejects "abc".
                    applyStringConstraint(s -> s.greaterThan(nC.getNum()));
                } else if (method.equals(ValidationMethods.GREATERTHANOREQUAL)) {
                    applyStringConstraint(s -> s.greaterThanOrEqual(nC.getNum()));
                } else if (method.equals(ValidationMethods.LESSTHAN)) {
                    applyStringConstraint(s -> s.lessThan(nC.getNum()));
                } else if (method.equals(ValidationMethods.LESSTHANOREQUAL)) {
                    applyStringConstraint(s -> s.lessThanOrEqual(nC.getNum()));
                } else if (method.equals(ValidationMethods.URL)) {
                    // URL is a format check that only the text branch offers.
                    applyStringConstraint(s -> s.url());
                } else {
                    throw new ValidationConfigurationException(
                            "Configured constraint method not applicable to type, method: " + method
                                    + ", type: text");
                }
            }
        }
    }

    /**
     * Integer definitions accept only NOTNULL and the four bounds; any other method, such as
     * NOTBLANK or URL, throws.
     */
    private void buildIntegerValidation(PropertyDefinition pd) throws ValidationConfigurationException {
        if (pd.getValid() != null) {
            for (String c : pd.getValid()) {
                NumParamConstraint nC = new NumParamConstraint(c);
                ValidationMethods method = nC.getAndAssertValidationMethod();
                if (method.equals(ValidationMethods.NOTNULL)) {
                    applyIntegerConstraint(s -> s.notNull());
                } else if (method.equals(ValidationMethods.GREATERTHAN)) {
                    // The parsed number is compared with the value itself. For example, a bound of
                    // 5 accepts 6 and rejects 5.
                    applyIntegerConstraint(s -> s.greaterThan(nC.getNum()));
                } else if (method.equals(ValidationMethods.GREATERTHANOREQUAL)) {
                    applyIntegerConstraint(s -> s.greaterThanOrEqual(nC.getNum()));
                } else if (method.equals(ValidationMethods.LESSTHAN)) {
                    applyIntegerConstraint(s -> s.lessThan(nC.getNum()));
                } else if (method.equals(ValidationMethods.LESSTHANOREQUAL)) {
                    applyIntegerConstraint(s -> s.lessThanOrEqual(nC.getNum()));
                } else {
                    throw new ValidationConfigurationException(
                            "Configured constraint method not applicable to type, method: " + method
                                    + ", type: text");
                }
            }
        }
    }

    /**
     * Floating-point definitions accept the same methods as integer ones; any other method throws.
     */
    private void buildDoubleValidation(PropertyDefinition pd) throws ValidationConfigurationException {
        if (pd.getValid() != null) {
            for (String c : pd.getValid()) {
                NumParamConstraint nC = new NumParamConstraint(c);
                ValidationMethods method = nC.getAndAssertValidationMethod();
                if (method.equals(ValidationMethods.NOTNULL)) {
                    applyDoubleConstraint(s -> s.notNull());
                } else if (method.equals(ValidationMethods.GREATERTHAN)) {
                    // Double bounds use the parsed whole number as a double; NumParamConstraint
                    // accepts digits only, so a fractional bound cannot be configured.
                    applyDoubleConstraint(s -> s.greaterThan(nC.numAsDouble()));
                } else if (method.equals(ValidationMethods.GREATERTHANOREQUAL)) {
                    applyDoubleConstraint(s -> s.greaterThanOrEqual(nC.numAsDouble()));
                } else if (method.equals(ValidationMethods.LESSTHAN)) {
                    applyDoubleConstraint(s -> s.lessThan(nC.numAsDouble()));
                } else if (method.equals(ValidationMethods.LESSTHANOREQUAL)) {
                    applyDoubleConstraint(s -> s.lessThanOrEqual(nC.numAsDouble()));
                } else {
                    throw new ValidationConfigurationException(
                            "Configured constraint method not applicable to type, method: " + method
                                    + ", type: text");
                }
            }
        }
    }

    /**
     * Boolean definitions accept only NOTNULL, ISTRUE and ISFALSE; configuring a bound throws.
     */
    private void buildBooleanValidation(PropertyDefinition pd) throws ValidationConfigurationException {
        if (pd.getValid() != null) {
            for (String c : pd.getValid()) {
                // The entry is parsed the same way as for the other types, although no boolean
                // method reads a number.
                NumParamConstraint nC = new NumParamConstraint(c);
                ValidationMethods method = nC.getAndAssertValidationMethod();
                if (method.equals(ValidationMethods.NOTNULL)) {
                    applyBooleanConstraint(s -> s.notNull());
                } else if (method.equals(ValidationMethods.ISTRUE)) {
                    applyBooleanConstraint(s -> s.isTrue());
                } else if (method.equals(ValidationMethods.ISFALSE)) {
                    applyBooleanConstraint(s -> s.isFalse());
                } else {
                    throw new ValidationConfigurationException(
                            "Configured constraint method not applicable to type, method: " + method
                                    + ", type: text");
                }
            }
        }
    }

    private void applyStringConstraint(UnaryOperator<CharSequenceConstraint<T, String>> c) {
        // Every string constraint is registered under the name "_text" ("_" plus the lower-cased
        // enum name). Violations from different valid entries therefore share that name. The value
        // is validated through its toString() form, a null value as null.
        super._string(v -> v.getValue() == null ? null : v.getValue().toString(), "_" + SIMPLE_TYPES.TEXT.name().toLowerCase(), c);
    }

    private void applyIntegerConstraint(UnaryOperator<IntegerConstraint<T>> c) {
        // The raw value is cast to int, so the stored value must be an Integer. The constraint
        // name is "_" plus "INT" lower-cased, which gives "_int".
        super._integer(v -> (int) v.getValue(), "_" + SIMPLE_TYPES.INT.name().toLowerCase(), c);
    }

    private void applyDoubleConstraint(UnaryOperator<DoubleConstraint<T>> c) {
        // Same scheme as for integers: the cast requires a Double, and the name comes out as
        // "_float".
        super._double(v -> (double) v.getValue(), "_" + SIMPLE_TYPES.FLOAT.name().toLowerCase(), c);
    }

    private void applyBooleanConstraint(UnaryOperator<BooleanConstraint<T>> c) {
        // The cast requires a Boolean value, and the name comes out as "_boolean".
        super._boolean(v -> (boolean) v.getValue(), "_" + SIMPLE_TYPES.BOOLEAN.name().toLowerCase(), c);
    }

    public Class<T> getValidatedClass() {
        return validatedClass;
    }

    /**
     * buildValidation passes this service to the vocabulary query constraint; the getter returns
     * whatever the constructor received, null included.
     */
    public VocabularyLookupService getVocabularyLookupService() {
        return vocabularyLookupService;
    }

    public ValidationEntityService getEntityService() {
        return entityService;
    }

    public AutoqueryEntityLookupService getAutoqueryLookupService() {
        return autoqueryLookupService;
    }

}
