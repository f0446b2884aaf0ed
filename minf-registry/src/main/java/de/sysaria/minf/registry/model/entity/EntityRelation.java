package de.sysaria.minf.registry.model.entity;

import de.sysaria.minf.registry.model.PropertyList;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.time.Instant;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A relation between two {@link Entity}s.
 * <p>
 * A relation contains no further information on the resources of the entities, nor does it contain the
 * entirety of the properties of the related entities. It only stores the necessary ids and a type (other than
 * the standard inheritance from the holder and main relations).
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@Document
public class EntityRelation extends PropertyList implements Serializable {

  private static final long serialVersionUID = -4698722200982783667L;
  @Id
  private String uniqueId;
  /**
   * Both ends are required and indexed, so a relation can be found from either side.
   */
  @Indexed
  @NotNull
  private String fromUniqueId;
  @Indexed
  @NotNull
  private String toUniqueId;
  @Indexed
  @NotNull
  private String fromEntityId;
  @Indexed
  @NotNull
  private String toEntityId;
  private String fromPath;
  private String toPath;
  
  
  public enum MainRelationTypes {
    SELF, CHILD, CUSTOM
  };

  private MainRelationTypes mainRelationType;
  private String typeVocabulary;
  private String typeVocabularyKey;

  private Instant creationInstant;
  private String userUniqueId;
  
  
  // -- Data in relation to current entity --
  
  public boolean isInverseForEntity(Entity e) {
    // The entity is the "from" end only when its uniqueId equals fromUniqueId. Any other entity,
    // even one not part of this relation, counts as inverse.
    return !this.getFromUniqueId().equals(e.getUniqueId());
  }
  
  public String getRelatedUniqueIdForEntity(Entity e) {
    // Returns the opposite end: the to id for the from entity, and the from id otherwise.
    return isInverseForEntity(e) ? this.getFromUniqueId() : this.getToUniqueId();
  }
  
  public String getPathForEntity(Entity e) {
    // Unlike the related id, the path belongs to the entity's own end: fromPath for the from
    // entity, toPath otherwise.
    return !isInverseForEntity(e) ? this.getFromPath() : this.getToPath();
  }

}
