package de.sysaria.minf.registry.model.serialization.base;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.sysaria.minf.registry.model.definition.AutofillPropertyDefinition;
import de.sysaria.minf.registry.model.definition.BaseDefinition;
import de.sysaria.minf.registry.model.definition.HierarchicalPropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;
import de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition;
import de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition;

import java.io.IOException;
import java.util.List;

/**
 * Generic Jackson object serializer for classes extending
 * {@link de.sysaria.minf.registry.model.definition.BaseDefinition}.
 *
 * @see de.sysaria.minf.registry.model.definition.BaseDefinition
 */
public abstract class BaseDefinitionSerializer<T extends BaseDefinition> extends StdSerializer<T> {

    private static final long serialVersionUID = 4058774142036126961L;

    protected BaseDefinitionSerializer(Class<T> vc) {
        super(vc);
    }

    /**
     * Serialize a {@link de.sysaria.minf.registry.model.definition.BaseDefinition}.
     * <p>
     * This class loads the common fields in
     * {@link de.sysaria.minf.registry.model.definition.BaseDefinition}. For each
     * property block fields are loaded using
     * {@link #serializePropertyBlock(PropertyDefinitionBlock, JsonGenerator, SerializerProvider)}.
     *
     * @param d        the {@link de.sysaria.minf.registry.model.definition.BaseDefinition}
     *                 to serialize
     * @param gen      the generator used to store the values
     * @param provider the serialized provider instance of the running context
     * @throws IOException if any error during serialization occur
     */
    @Override
    public void serialize(T d, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The JSON "name" key carries the label; the definition's own name is only used below to
        // decide whether the message code is worth writing.
        writeStringField("name", d.getLabel(), gen);
        writeTrueField("system", d.isSystem(), gen);
        // The name is passed as both label and identifier, so the code is left out only when it
        // equals "~" followed by the name.
        writeMessageCode(d.getMessageCode(), d.getName(), d.getName(), gen);
        // The endpoint object is written when either part is set, so it can hold only "url" or
        // only "method".
        if (d.getEndpointUrl() != null || d.getEndpointMethod() != null) {
            gen.writeObjectFieldStart("endpoint");
            writeStringField("url", d.getEndpointUrl(), gen);
            writeStringField("method", d.getEndpointMethod(), gen);
            gen.writeEndObject();
        }
        if (d.getPropertyBlocks() != null) {
            // A single unnamed block is flattened: its properties go directly under "properties"
            // with no "blocks" wrapper. Every other case, including an empty block list, writes a
            // "blocks" array; an empty list gives "blocks": [].
            if (d.getPropertyBlocks().size() == 1 && d.getPropertyBlocks().get(0).getName() == null) {
                serializeProperties(d.getPropertyBlocks().get(0).getProperties(), gen, provider);
            } else {
                gen.writeArrayFieldStart("blocks");
                for (PropertyDefinitionBlock b : d.getPropertyBlocks()) {
                    gen.writeStartObject();
                    serializePropertyBlock(b, gen, provider);
                    gen.writeEndObject();
                }
                gen.writeEndArray();
            }
        }
    }

    /**
     * Serialize a {@link de.sysaria.minf.registry.model.definition.PropertyDefinitionBlock}.
     * <p>
     * Calls {@link #serializeProperties(List, JsonGenerator, SerializerProvider)}
     * to store the property fields.
     *
     * @param b        the property block
     * @param gen      the generator used to store the values
     * @param provider the serialized provider instance of the running context
     * @throws IOException if any error during serialization occur
     */
    private void serializePropertyBlock(PropertyDefinitionBlock b, JsonGenerator gen, SerializerProvider provider) throws IOException {
        writeStringField("name", b.getName(), gen);
        // The block code is compared against the block's name and its identifier, which may
        // differ.
        writeMessageCode(b.getMessageCode(), b.getName(), b.getIdentifier(), gen);
        serializeProperties(b.getProperties(), gen, provider);
    }

    /**
     * Serialize a list of {@link de.sysaria.minf.registry.model.definition.PropertyDefinition}.
     * <p>
     * Calls {@link #serializePropertyDefinition(PropertyDefinition, JsonGenerator, SerializerProvider)}
     * on each property.
     *
     * @param pds      list of properties
     * @param gen      the generator used to store the values
     * @param provider the serialized provider instance of the running context
     * @throws IOException if any error during serialization occur
     */
    private void serializeProperties(List<PropertyDefinition> pds, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // A null or empty list writes no "properties" key at all, not an empty array.
        if (pds == null || pds.isEmpty()) {
            return;
        }
        gen.writeArrayFieldStart("properties");
        for (PropertyDefinition pd : pds) {
            gen.writeStartObject();
            serializePropertyDefinition(pd, gen, provider);
            gen.writeEndObject();
        }
        gen.writeEndArray();

    }

    /**
     * Serialize a {@link de.sysaria.minf.registry.model.definition.VocabularyPropertyDefinition}.
     * <p>
     * Loads the vocabulary related fields.
     *
     * @param vpd      property
     * @param gen      the generator used to store the values
     * @param provider the serialized provider instance of the running context
     * @throws IOException if any error during serialization occur
     */
    private void serializeVocabularyPropertyDefinition(VocabularyPropertyDefinition vpd, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Entity vocabularies are written under "entity" with their relation settings; plain ones
        // are written under "vocabulary". Both read the same getter.
        if (vpd.isEntity()) {
            writeStringField("entity", vpd.getVocabulary(), gen);
            writeStringField("relation_type", vpd.getEntityRelationType(), gen);
            writeStringField("relation_vocabulary", vpd.getEntityRelationVocabulary(), gen);
        } else {
            writeStringField("vocabulary", vpd.getVocabulary(), gen);
        }
        // These flags appear only when true, so readers must treat a missing key as false.
        writeTrueField("strict", vpd.isStrict(), gen);
        writeTrueField("query", vpd.isQuery(), gen);
        writeTrueField("autoquery", vpd.isAutoQuery(), gen);
        writeStringField("default", vpd.getDefaultEntry(), gen);
        // autofillAll wins and is written as a plain true. Otherwise the key holds an array of
        // names. A property "title" with external name "label" is written as "title=label". With
        // neither flag set, no "autofill" key is written.
        if (vpd.isAutofillAll()) {
            gen.writeBooleanField("autofill", true);
        } else if (vpd.isAutofill()) {
            gen.writeArrayFieldStart("autofill");
            for (AutofillPropertyDefinition afPd : vpd.getAutofillProperties()) {
                if (afPd.getExternalName() != null) {
                    gen.writeString(afPd.getPropertyName() + "=" + afPd.getExternalName());
                } else {
                    gen.writeString(afPd.getPropertyName());
                }
            }
            gen.writeEndArray();
        }
    }

    /**
     * Serialize a {@link de.sysaria.minf.registry.model.definition.PropertyDefinition}.
     * <p>
     * Loads the generic fields. Calls
     * {@link #serializeVocabularyPropertyDefinition(VocabularyPropertyDefinition, JsonGenerator, SerializerProvider)}
     * for vocabulary properties and
     * {@link #serializeProperties(List, JsonGenerator, SerializerProvider)} for
     * nested properties in objects.
     *
     * @param pd       property
     * @param gen      the generator used to store the values
     * @param provider the serialized provider instance of the running context
     * @throws IOException if any error during serialization occur
     */
    private void serializePropertyDefinition(PropertyDefinition pd, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // Written unconditionally, unlike the null-skipping helper used for the other string
        // fields.
        gen.writeStringField("field", pd.getName());
        writeMessageCode(pd.getMessageCode(), pd.getName(), pd.getIdentifier(), gen);
        // The casts below require that isVocabulary and isSimple are true only for instances of
        // the matching classes; otherwise a ClassCastException is thrown.
        if (pd.isVocabulary()) {
            serializeVocabularyPropertyDefinition(VocabularyPropertyDefinition.class.cast(pd), gen, provider);
        } else if (pd.isSimple()) {
            // The enum constant name is lowercased, e.g. a constant DATE becomes "date".
            writeStringField("type", SimplePropertyDefinition.class.cast(pd).getType().name().toLowerCase(), gen);
        }
        // A mandatory group takes precedence. The same "mandatory" key therefore holds either a
        // group string or true.
        if (pd.getMandatoryGroup() != null) {
            writeStringField("mandatory", pd.getMandatoryGroup(), gen);
        } else {
            writeTrueField("mandatory", pd.isMandatory(), gen);
        }
        writeTrueField("identifier", pd.isExternalIdentifier(), gen);
        // Null and empty lists are skipped here, so writeStringArgs never sees an empty list from
        // this class.
        if (pd.getMultiplicity() != null && !pd.getMultiplicity().isEmpty()) {
            writeStringArgs("multiple", pd.getMultiplicity(), gen);
        }
        if (pd.getMultilang() != null && !pd.getMultilang().isEmpty()) {
            writeStringArgs("multilang", pd.getMultilang(), gen);
        }
        if (pd.getValid() != null && !pd.getValid().isEmpty()) {
            writeStringArgs("valid", pd.getValid(), gen);
        }
        // Nested properties are written inside this property's object, after its own fields.
        if (pd.isHierarchical()) {
            serializeProperties(HierarchicalPropertyDefinition.class.cast(pd).getProperties(), gen, provider);
        }
    }

    /**
     * Write a string field of which the value might be a boolean.
     *
     * @param field  name of the field
     * @param args   list of the values
     * @param gen    the generator used to store the values
     */
    protected void writeStringArgs(String field, List<String> args, JsonGenerator gen) throws IOException {
        if (args.size() == 1) {
            writeStringAsStringOrBooleanField(field, args.get(0), gen);
        } else {
            gen.writeArrayFieldStart(field);
            for (String v: args) {
                writeStringAsStringOrBoolean(v, gen);
            }
            gen.writeEndArray();
        }
    }

    /**
     * Write a string value which might be a boolean.
     *
     * @param value  value
     * @param gen    the generator used to store the value
     */
    protected void writeStringAsStringOrBoolean(String value, JsonGenerator gen) throws IOException {
        // The comparison ignores case, so "True" and "FALSE" become booleans; any other text, such
        // as "yes", stays a string.
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("true")) {
            gen.writeBoolean(value.toLowerCase().equals("true"));
        } else {
            gen.writeString(value);
        }
    }

    /**
     * Write a string field whose value might be a boolean.
     *
     * @param field  name of the field
     * @param value  value
     * @param gen    the generator used to store the values
     */
    protected void writeStringAsStringOrBooleanField(String field, String value, JsonGenerator gen) throws IOException {
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("true")) {
            gen.writeBooleanField(field, value.toLowerCase().equals("true"));
        } else {
            gen.writeStringField(field, value);
        }
    }

    /**
     * Store a boolean field and its value when it is not false.
     *
     * @param field  name of the field
     * @param value  value
     * @param gen    the generator used to store the values
     */
    protected void writeTrueField(String field, boolean value, JsonGenerator gen) throws IOException {
        // False is never written; a missing key stands for false.
        if (value) {
            gen.writeBooleanField(field, value);
        }
    }

    /**
     * Store a boolean field only when it is false.
     *
     * @param field  name of the field
     * @param value  value
     * @param gen    the generator used to store the values
     */
    protected void writeFalseField(String field, boolean value, JsonGenerator gen) throws IOException {
        // True is never written; readers treat a missing key as true.
        if (!value) {
            gen.writeBooleanField(field, value);
        }
    }

    /**
     * Store a string value when it is not null.
     *
     * @param field  name of the field
     * @param value  value
     * @param gen    the generator used to store the values
     */
    protected void writeStringField(String field, String value, JsonGenerator gen) throws IOException {
        if (value != null) {
            gen.writeStringField(field, value);
        }
    }

    /**
     * Store the message code of an object when it differs from both its label
     * and its identifier.
     *
     * @param code       the message code
     * @param label      the label
     * @param identifier the identifier
     * @param gen        the generator used to store the values
     */
    protected void writeMessageCode(String code, String label, String identifier, JsonGenerator gen) throws IOException {
        if (!code.equals("~" + label) && !code.equals("~" + identifier)) {
            gen.writeStringField("code", code);
        }
    }

}
