/*
 * Spring Data MongoDB repository for value mappings whose _id is a composite ValueMappingId; both
 * queries match on embedded id fields, one by sourceEntityId alone and one by sourceEntityId
 * together with the mapped value.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.ValueMapping;
import de.sysaria.minf.registry.model.id.ValueMappingId;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;

public interface ValueMappingRepository extends MongoRepository<ValueMapping, ValueMappingId> {

    @Query("{'_id.sourceEntityId' : ?0}")
    List<ValueMapping> findBySourceEntityId(String sourceEntityId);

    @Query("{'_id.sourceEntityId' : ?0, '_id.value' : ?1}")
    List<ValueMapping> findValueMapping(String sourceEntityId, String value);

}
