/*
 * Declares user-group lookups by a user's unique id or by username, which Spring Data merges into
 * UserGroupRepository.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.UserGroup;

import java.util.List;

public interface UserGroupRepositoryCustom {
    List<UserGroup> findByUserUniqueId(String userUniqueId);
    List<UserGroup> findUnassignedByUsername(String username);
}
