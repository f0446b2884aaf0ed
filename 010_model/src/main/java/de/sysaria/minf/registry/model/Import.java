/*
 * Lombok data class stored as a MongoDB document under its uniqueId, recording a template ID, a
 * creation instant, a read-only flag and an indexed user ID for lookups by user.
 */
package de.sysaria.minf.registry.model;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

@Data
@Document
public class Import implements Identifiable {

    private static final long serialVersionUID = 2356655282680005127L;

    @Id
    private String uniqueId;

    private boolean readOnly;

    private String templateId;

    private Instant creationInstant;

    @Indexed
    private String userUniqueId;

}
