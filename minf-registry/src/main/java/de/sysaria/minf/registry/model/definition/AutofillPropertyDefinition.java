/*
 * Serializable pair mapping a local property name to an optional external name, used to decide
 * whether an external property applies to this mapping.
 */
package de.sysaria.minf.registry.model.definition;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AutofillPropertyDefinition implements Serializable {

    private static final long serialVersionUID = -3039156368890140545L;
    String propertyName;
    String externalName;

    /**
     * The external name is compared when set, otherwise the property name. So ("title",
     * "dc:title") matches "dc:title" but not "title", while ("title", null) matches "title".
     */
    public boolean filterApplies(String extPropertyName) {
        if (externalName != null) {
            return externalName.equals(extPropertyName);
        } else {
            return propertyName.equals(extPropertyName);
        }
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getExternalName() {
        return externalName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public void setExternalName(String externalName) {
        this.externalName = externalName;
    }

}
