package de.sysaria.minf.registry.model.entity;

import de.sysaria.minf.registry.model.TextPropertyValue;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The values of one preview property, as text, kept for display (entity lists, related entity
 * caches). Made by PropertyPreviewHelper.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreviewProperty implements Serializable {

    private static final long serialVersionUID = 2870457113927581524L;

    private String label;

    private String messageCode;

    private List<TextPropertyValue> values;
}
