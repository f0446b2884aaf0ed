/*
 * Plain MongoDB repository for version info documents keyed by a String id, offering only the
 * inherited CRUD methods.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.VersionInfo;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface VersionInfoRepository extends MongoRepository<VersionInfo, String> {
}
