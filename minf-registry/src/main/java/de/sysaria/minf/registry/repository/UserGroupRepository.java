/*
 * MongoDB repository for user groups, extended with the custom lookups declared in
 * UserGroupRepositoryCustom.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.UserGroup;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface UserGroupRepository extends MongoRepository<UserGroup, String>, UserGroupRepositoryCustom {
}
