/*
 * Spring Data MongoDB repository storing ImportState documents keyed by String id, offering only
 * the inherited CRUD operations.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.ImportState;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface ImportResultRepository extends MongoRepository<ImportState, String> {

}
