/*
 * Finds user groups in MongoDB by membership. It can look up groups by a user id that owns the
 * group or appears in one of its assignments, or by a username whose assignment is not yet linked
 * to a user id, which is the case the login handler links up.
 */
package de.sysaria.minf.registry.repository;

import de.sysaria.minf.registry.model.UserGroup;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

public class UserGroupRepositoryCustomImpl implements UserGroupRepositoryCustom {

    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Groups the user owns or is assigned to.
     */
    @Override
    public List<UserGroup> findByUserUniqueId(String userUniqueId) {
        // elemMatch tests each assignment on its own, so a single assignment must carry the user
        // id.
        Query query = Query.query(new Criteria().orOperator(Criteria.where("ownerUniqueId").is(userUniqueId),
                Criteria.where("userGroupAssignments").elemMatch(Criteria.where("userUniqueId").is(userUniqueId))));
        return mongoTemplate.find(query, UserGroup.class);
    }

    /**
     * Groups with an assignment for the username that is not yet linked to a user id.
     */
    @Override
    public List<UserGroup> findUnassignedByUsername(String username) {
        // Both conditions must hold in the same assignment element: a group with the username
        // linked in one assignment and a null id in another does not match.
        Query query = Query.query(Criteria.where("userGroupAssignments").elemMatch(
                Criteria.where("username").is(username).and("userUniqueId").isNull()));
        return mongoTemplate.find(query, UserGroup.class);
    }

}
