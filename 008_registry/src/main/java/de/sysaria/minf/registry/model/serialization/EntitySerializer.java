/*
 * Converts an Entity into one JSON object for Jackson: the definition name and version come first,
 * then each property. A property holding nested property lists becomes an array of objects, built
 * by serializePropertyList calling back into serializeProperties for each list. Any other property
 * has its values grouped by label and language tag, and each group is written as one typed scalar
 * or as an array. Groups are kept in a HashMap, so the order of those fields within one property
 * is not fixed.
 */
package de.sysaria.minf.registry.model.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import de.sysaria.minf.registry.model.BasePropertyValue;
import de.sysaria.minf.registry.model.DoublePropertyValue;
import de.sysaria.minf.registry.model.IntegerPropertyValue;
import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyList;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.definition.SimplePropertyDefinition.SIMPLE_TYPES;
import de.sysaria.minf.registry.model.entity.Entity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntitySerializer extends StdSerializer<Entity> {

	/**
	 * Logger
	 */
	private static final Logger log = LoggerFactory.getLogger(EntitySerializer.class);

	private static final long serialVersionUID = -6917667738353884153L;

	public EntitySerializer() {
		// Hands StdSerializer a null class, so this constructor records no handled type.
		this(null);
	}

	public EntitySerializer(Class<Entity> t) {
		super(t);
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.fasterxml.jackson.databind.ser.std.StdSerializer#serialize(java.lang.
	 * Object, com.fasterxml.jackson.core.JsonGenerator,
	 * com.fasterxml.jackson.databind.SerializerProvider)
	 */
	@Override
	public void serialize(Entity e,
	                      JsonGenerator gen,
	                      SerializerProvider provider) throws IOException {

		// The two metadata fields are written before any property field, so they always lead the
		// object.
		gen.writeStartObject();
		gen.writeStringField("_entity", e.getDefinitionName());
		gen.writeNumberField("_entity_version", e.getDefinitionVersion());

		serializeProperties(gen, e.getProperties());

		gen.writeEndObject();

	}

	private void serializeProperties(JsonGenerator gen,
	                                 List<Property> properties) throws IOException {

		for (Property p : properties) {
			// When nested lists are present they alone are written, and any plain values of the
			// same property are not emitted.
			if (p.getProperties() != null && !p.getProperties().isEmpty()) {
				gen.writeFieldName(p.getLabel());
				gen.writeStartArray();
				serializePropertyList(gen, p.getProperties());
				gen.writeEndArray();
			} else {
				// Created anew for each property, so grouping never merges values across different
				// properties.
				Map<String, List<PropertyValue>> fieldNameValuesMap = new HashMap<>();

				List<PropertyValue> propertyValues = p.valuesAsList();

				if (propertyValues != null && !propertyValues.isEmpty()) {
					// Group values by field name; language-tagged values get a "label#lang" field
					for (PropertyValue pv : propertyValues) {
						String fieldName = p.getLabel();
						if (pv.getLang() != null && !pv.getLang().isEmpty()) {
							// For example, label "title" with lang "de" gives "title#de", while
							// values with a null or empty lang share the bare "title" key.
							fieldName += "#" + pv.getLang();
						}
						if (!fieldNameValuesMap.containsKey(fieldName)) {
							fieldNameValuesMap.put(fieldName,
									new ArrayList<>());
						}
						fieldNameValuesMap.get(fieldName).add(pv);
					}

					for (Entry<String, List<PropertyValue>> entry : fieldNameValuesMap
							.entrySet()) {
						// A group with exactly one value is written as a scalar, and if that value
						// is null no field is written at all.
						if (entry.getValue().size() == 1) {
							if (entry.getValue().get(0) != null) {
								// The simple definition type picks the JSON form: BOOLEAN gives a
								// boolean, FLOAT a double, INT an int, and every other type,
								// including non-simple definitions, gives text.
								if (p.getDefinition().isSimple()
										&& p.getDefinition().asSimple()
										.getType().equals(SIMPLE_TYPES.BOOLEAN)) {
									gen.writeBooleanField(entry.getKey(),
											entry.getValue().get(0).asBoolean());
								} else if (p.getDefinition().isSimple()
										&& p.getDefinition().asSimple()
										.getType().equals(SIMPLE_TYPES.FLOAT)) {
									// FLOAT values are DoublePropertyValue instances, or
									// IntegerPropertyValue ones when read from a whole number.
									gen.writeNumberField(entry.getKey(),
											Number.class
													.cast(BasePropertyValue.class.cast(entry.getValue().get(0))
													.getValue())
													.doubleValue());
								} else if (p.getDefinition().isSimple()
										&& p.getDefinition().asSimple()
										.getType().equals(SIMPLE_TYPES.INT)) {
									// The INT branch casts straight to IntegerPropertyValue,
									// unlike FLOAT, which accepts any BasePropertyValue holding a
									// Number; so an IntegerPropertyValue holding 3 under FLOAT is
									// written as 3.0.
									gen.writeNumberField(entry.getKey(),
											IntegerPropertyValue.class
													.cast(entry.getValue().get(0))
													.getValue()
													.intValue());

								} else {
									gen.writeStringField(entry.getKey(), entry
											.getValue().get(0).asText());

								}
							}
						} else {
							// Two or more values under one key become an array, for example two
							// German values giving "title#de": ["a", "b"].
							gen.writeFieldName(entry.getKey());
							gen.writeStartArray();
							for (PropertyValue pv : entry.getValue()) {
								// Null entries are skipped, so the array can hold fewer items than
								// the group, even zero.
								if (pv != null) {
									if (p.getDefinition().isSimple()
											&& p.getDefinition().asSimple()
											.getType()
											.equals(SIMPLE_TYPES.BOOLEAN)) {
										gen.writeBoolean(pv.asBoolean());
									} else if (p.getDefinition().isSimple()
											&& p.getDefinition().asSimple()
											.getType()
											.equals(SIMPLE_TYPES.FLOAT)) {
										gen.writeNumber(
												Number.class
														.cast(BasePropertyValue.class.cast(pv)
														.getValue())
														.doubleValue());
									} else if (p.getDefinition().isSimple()
											&& p.getDefinition().asSimple()
											.getType()
											.equals(SIMPLE_TYPES.INT)) {
										gen.writeNumber(
												IntegerPropertyValue.class
														.cast(pv)
														.getValue()
														.intValue());

									} else {
										gen.writeString(pv.asText());
									}
								}
							}
							gen.writeEndArray();
						}
					}
				}
			}
		}

	}

	/**
	 * Nesting depth is limited only by the data, since each list re-enters serializeProperties for
	 * its own properties.
	 */
	private void serializePropertyList(JsonGenerator gen,
	                                   List<PropertyList> properties) throws IOException {
		// Each list becomes its own JSON object in the enclosing array.
		for (PropertyList pl : properties) {
			gen.writeStartObject();
			serializeProperties(gen, pl.getProperties());
			gen.writeEndObject();
		}
	}

}
