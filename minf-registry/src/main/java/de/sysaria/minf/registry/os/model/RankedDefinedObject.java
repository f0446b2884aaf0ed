package de.sysaria.minf.registry.os.model;

import de.sysaria.minf.registry.model.BaseDefinedObject;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A search result item with relevance score
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RankedDefinedObject<T extends BaseDefinedObject> {
    /**
     * The position of this item in the resultset
     */
    private long sequenceNumber;
    /**
     * The relevance score of this item
     */
    private double score;
    /**
     * The stored object
     */
    private T object;
}
