/*
 * Spring Data MongoDB repository for access tokens keyed by a String id; both finders are turned
 * into queries from their method names.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.RegistryAccessToken;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface AccessTokenRepository extends MongoRepository<RegistryAccessToken, String> {

    List<RegistryAccessToken> findByUserId(String userId);
    
    /**
     * Matching on both id and user id yields null when the token exists but belongs to another
     * user.
     */
    RegistryAccessToken findByIdAndUserId(String id, String userId);
}
