package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.PersistedUser;

import java.util.Optional;

import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * Users are stored under their auth user id.
 */
public interface UserRepository extends MongoRepository<PersistedUser, String> {

    Optional<PersistedUser> findByUsername(String username);

}
