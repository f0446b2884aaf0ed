/*
 * Spring component that flattens a user group into a list of rows for display. Each row starts
 * from createPojo, so it carries the group's unique id and name; convertPojo then adds the owner
 * or assignment details, and the repository is queried only to resolve the owner's username.
 */
package de.sysaria.minf.registry.pojo.converter;

import de.sysaria.minf.registry.model.PersistedUser;
import de.sysaria.minf.registry.model.UserGroup;
import de.sysaria.minf.registry.model.UserGroupAssignment;
import de.sysaria.minf.registry.pojo.UserGroupAssignmentPojo;
import de.sysaria.minf.registry.repository.UserRepository;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Turns a user group into rows: the owner first, then one per assignment. Expirations are written
 * as ISO dates (UTC), the form the group screen posts back.
 */
@Component
public class UserGroupAssignmentConverter {

    private static final DateTimeFormatter EXPIRATION_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE
            .withZone(ZoneId.of("UTC"));

    @Autowired
    private UserRepository userRepository;

    public List<UserGroupAssignmentPojo> convertPojo(UserGroup ug) {
        List<UserGroupAssignmentPojo> pojos = new ArrayList<>();
        // The owner row is added even when the group has no owner id; user id and username then
        // stay null.
        UserGroupAssignmentPojo owner = createPojo(ug);
        owner.setOwner(true);
        // The owner is always shown with write access, whatever the assignments say.
        owner.setWriteAccess(true);
        owner.setUserUniqueId(ug.getOwnerUniqueId());
        if (ug.getOwnerUniqueId() != null) {
            // An owner id with no stored user gives a null username, not an error.
            owner.setUsername(userRepository.findById(ug.getOwnerUniqueId()).map(PersistedUser::getUsername).orElse(null));
        }
        pojos.add(owner);
        // A null assignment list leaves just the owner row.
        if (ug.getUserGroupAssignments() != null) {
            for (UserGroupAssignment uga : ug.getUserGroupAssignments()) {
                UserGroupAssignmentPojo pojo = createPojo(ug);
                pojo.setAssignmentUniqueId(uga.getUniqueId());
                pojo.setUserUniqueId(uga.getUserUniqueId());
                pojo.setUsername(uga.getUsername());
                pojo.setWriteAccess(uga.isWriteAccess());
                pojo.setExpiration(uga.getExpiration());
                if (uga.getExpiration() != null) {
                    // The string form is set only when an expiration exists; otherwise it stays
                    // unset.
                    pojo.setExpirationString(EXPIRATION_FORMATTER.format(uga.getExpiration()));
                }
                pojos.add(pojo);
            }
        }
        return pojos;
    }

    private UserGroupAssignmentPojo createPojo(UserGroup ug) {
        UserGroupAssignmentPojo pojo = new UserGroupAssignmentPojo();
        pojo.setUniqueId(ug.getUniqueId());
        pojo.setName(ug.getName());
        return pojo;
    }
}
