/*
 * Wraps one property, with an optional language item, and exposes its value as text, as a list of
 * values, or as a list of strings. Each accessor first checks that both the property and its value
 * are non-null. When either is missing, the result is null, an empty list, or, if the placeholder
 * flag is set, a list holding one empty text value.
 */
package de.sysaria.minf.registry.view.model;

import de.sysaria.minf.registry.model.Property;
import de.sysaria.minf.registry.model.PropertyValue;
import de.sysaria.minf.registry.model.TextPropertyValue;
import de.sysaria.minf.registry.model.definition.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Data
public class SimplePropertyViewItem extends BasePropertyViewItem {
	
	/**
	 * Stays null when the two-argument constructor is used.
	 */
	private VocabularyPropertyViewItem langPropertyViewItem;

	public SimplePropertyViewItem(PropertyDefinition definition, Property property) {
		super(definition, property);
	}

	public SimplePropertyViewItem(PropertyDefinition definition, Property property,
								  VocabularyPropertyViewItem langPropertyViewItem) {
		super(definition, property);
		this.langPropertyViewItem = langPropertyViewItem;
	}

	public String getValueAsText() {
		return this.getProperty() != null && this.getProperty().getValue() != null 
				? this.getProperty().getValue().asText() : null;
	}
	
	
	@Override
	public List<PropertyValue> valuesAsList() {
		// A non-null property whose value is null still gives an empty list here, not the
		// property's own list.
		return this.getProperty() != null && this.getProperty().getValue() != null 
				? this.getProperty().valuesAsList() : new ArrayList<PropertyValue>(1);
	}

	public List<String> valuesAsStringList() {
		// Stream.toList returns an unmodifiable list.
		return valuesAsList().stream().map(v -> v.asText()).toList();
	}
	
	@Override
	public List<PropertyValue> valuesAsList(boolean includeEmptyPlaceholder){
		// Example: with the flag true and a null property, this returns a list with one value
		// whose text is the empty string. With the flag false, it falls through to valuesAsList
		// and returns an empty list.
		if(includeEmptyPlaceholder && (this.getProperty() == null || this.getProperty().getValue() == null)) {
			var emptyValuePlaceholderList = new ArrayList<PropertyValue>(1);
			emptyValuePlaceholderList.add(new TextPropertyValue(""));	
			return emptyValuePlaceholderList;
		}
		else return valuesAsList();
	}
}
