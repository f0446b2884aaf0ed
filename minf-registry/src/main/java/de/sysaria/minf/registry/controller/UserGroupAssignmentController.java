/*
 * Serves REST endpoints under /api/v1/uga for listing user groups, creating or renaming them,
 * deleting them, and adding, updating or removing the user assignments inside them. Each handler
 * reads the caller through authInfoHelper, loads the group from UserGroupRepository and checks
 * rights with userCanWrite or an owner check. It then changes the group and its assignment list in
 * memory and saves the whole group, so assignments are stored only through group saves. Answers
 * come from getUserGroupResponse, which turns the group into assignment pojos with the converter.
 */
package de.sysaria.minf.registry.controller;

import de.sysaria.minf.auth.spring.mvc.model.AuthPojo;
import de.sysaria.minf.core.rest.controller.BaseRestController;
import de.sysaria.minf.core.rest.exception.ApiExecutionException;
import de.sysaria.minf.core.rest.exception.ApiInsufficientPermissionsException;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.core.rest.model.RestItemsResponse;
import de.sysaria.minf.core.rest.model.RestResponse;
import de.sysaria.minf.registry.model.PersistedUser;
import de.sysaria.minf.registry.model.UserGroup;
import de.sysaria.minf.registry.model.UserGroupAssignment;
import de.sysaria.minf.registry.pojo.UserGroupAssignmentPojo;
import de.sysaria.minf.registry.pojo.converter.UserGroupAssignmentConverter;
import de.sysaria.minf.registry.repository.UserGroupRepository;
import de.sysaria.minf.registry.repository.UserRepository;

import jakarta.servlet.http.HttpServletRequest;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController()
@RequestMapping({ "/api/v1/uga" })
public class UserGroupAssignmentController extends BaseRestController {

    private static final Logger log = LoggerFactory.getLogger(UserGroupAssignmentController.class);

    @Autowired
    private UserGroupRepository userGroupRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserGroupAssignmentConverter userGroupAssignmentConverter;

    // The path passed to the base class matches the request mapping above; keep the two in step
    // when the route changes.
    public UserGroupAssignmentController() {
        super("/api/v1/uga");
    }

    // Lists assignments from every group the repository links to the caller, flattened into one
    // list, and flags each pojo of a group as editable when the caller may write to it.
    @GetMapping
    public RestItemsResponse getUserGroupAssignments(HttpServletRequest request, Locale locale) throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
        AuthPojo authPojo = this.authInfoHelper.getAuth();

        RestItemsResponse resp = new RestItemsResponse();
        List<UserGroup> assignedGroups = this.userGroupRepository.findByUserUniqueId(authPojo.getUserId());
        List<UserGroupAssignmentPojo> ugas = new ArrayList<>();
        for (UserGroup g : assignedGroups) {
            // Applies the same owner-or-write-assignment rule as userCanWrite, inline, so the flag
            // shown to the client matches what the write endpoints accept.
            boolean userCanWrite = g.getOwnerUniqueId().equals(authPojo.getUserId()) || (g.getUserGroupAssignments().stream().anyMatch(ga -> ga.getUserUniqueId() != null && ga.getUserUniqueId().equals(authPojo.getUserId()) && ga.isWriteAccess()));
            List<UserGroupAssignmentPojo> ugaPart = this.userGroupAssignmentConverter.convertPojo(g);
            if (userCanWrite) {
                ugaPart.forEach(uga -> uga.setCurrentUserCanEdit(true));
            }
            //FIXME add pagination
            ugas.addAll(ugaPart);
        }

        // The size is the total number of assignment pojos over all groups, not the number of
        // groups.
        resp.setSize(ugas.size());
        resp.setItems(this.getItems(ugas));
        resp.setLinks(this.getLinks(request.getRequestURL().toString()));

        return resp;
    }

    // One handler for both create and update: with an id it renames an existing group, and without
    // one it creates a group owned by the caller and answers CREATED.
    @PostMapping(value = {"/{uniqueId}", ""})
    public RestItemsResponse saveNewUserGroup(@PathVariable(required = false, value = "uniqueId") String uniqueId, @RequestBody(required = false) UserGroupAssignmentPojo newGroup, HttpServletRequest request, Locale locale) throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
        AuthPojo authPojo = this.authInfoHelper.getAuth();
        UserGroup ug;
        RestResponse.ApiActions action;

        if (uniqueId != null) {
            Optional<UserGroup> optUg = this.userGroupRepository.findById(uniqueId);
            // A missing group and a group the caller may not write both raise the same not-found
            // error, so the caller cannot tell whether the id exists.
            if (optUg.isPresent() && this.userCanWrite(optUg.get(), authPojo.getUserId())) {
                ug = optUg.get();
            } else {
                throw new ApiItemNotFoundException("userGroup", uniqueId);
            }
            action = RestResponse.ApiActions.UPDATED;
        } else {
            ug = new UserGroup();
            // The owner is set only here, at creation; updates never touch it.
            ug.setOwnerUniqueId(authPojo.getUserId());
            action = RestResponse.ApiActions.CREATED;
        }

        // the body is optional; without one the name stays as it is
        if (newGroup != null) {
            ug.setName(newGroup.getName());
        }
        this.userGroupRepository.save(ug);

        // answered after saving, so the answer holds the new name and the id of a new group
        return this.getUserGroupResponse(ug, request, action);
    }

    // Adds a user to the group or updates an existing assignment. The username may belong to a
    // registered account or to no account at all.
    @PostMapping(value = {"/{uniqueId}/user"})
    public RestItemsResponse saveUserInGroup(@PathVariable("uniqueId") String uniqueId, @RequestBody UserGroupAssignmentPojo newUga, HttpServletRequest request, Locale locale) throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
        AuthPojo authPojo = this.authInfoHelper.getAuth();
        Optional<UserGroup> optUg = this.userGroupRepository.findById(uniqueId);
        if (optUg.isEmpty() || !this.userCanWrite(optUg.get(), authPojo.getUserId())) {
            throw new ApiItemNotFoundException("userGroup", uniqueId);
        }

        UserGroup ug = optUg.get();
        // A group without assignments can hold a null list; creating it here lets a new assignment
        // be added further down.
        if (ug.getUserGroupAssignments() == null) {
            ug.setUserGroupAssignments(new ArrayList<>());
        }
        Optional<PersistedUser> user = this.userRepository.findByUsername(newUga.getUsername());
        // Naming the owner changes nothing and saves nothing, because the owner already has full
        // rights through userCanWrite.
        if (user.isPresent() && user.get().getUniqueId().equals(ug.getOwnerUniqueId())) {
            return this.getUserGroupResponse(ug, request, RestResponse.ApiActions.UNCHANGED);
        }
        Optional<UserGroupAssignment> existUga;
        // An existing assignment is found by its id when the request gives one, otherwise by the
        // resolved user id, otherwise by the stored username of an unregistered user.
        if (newUga.getAssignmentUniqueId() != null) {
            existUga = ug.getUserGroupAssignments().stream().filter(u -> u.getUniqueId().equals(newUga.getAssignmentUniqueId())).findFirst();
        } else {
            if (user.isPresent()) {
                existUga = ug.getUserGroupAssignments().stream().filter(u -> u.getUserUniqueId() != null && u.getUserUniqueId().equals(user.get().getUniqueId())).findFirst();
            } else {
                existUga = ug.getUserGroupAssignments().stream().filter(u -> u.getUsername().equals(newUga.getUsername())).findFirst();
            }
        }

        UserGroupAssignment uga;
        if (existUga.isPresent()) {
            uga = existUga.get();
        } else {
            uga = new UserGroupAssignment();
            // The new assignment only becomes part of the group's list here and is stored by the
            // group save below.
            ug.getUserGroupAssignments().add(uga);
        }

        uga.setUsername(newUga.getUsername());
        // For an unknown username the user id is cleared, and such an assignment grants no rights
        // in userCanWrite, which needs a non-null id.
        uga.setUserUniqueId(user.isPresent() ? user.get().getUniqueId() : null);
        uga.setWriteAccess(newUga.isWriteAccess());
        // A missing or empty expiration string removes any earlier expiration.
        if (newUga.getExpirationString() != null && !newUga.getExpirationString().isEmpty()) {
            try {
                LocalDate localDate = LocalDate.parse(newUga.getExpirationString(), DateTimeFormatter.ISO_DATE);
                LocalDateTime localDateTime = localDate.atTime(0, 0);
                // The date is fixed to midnight UTC at the start of the given day, so the stored
                // instant does not depend on the server's time zone.
                ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.of("UTC"));

                uga.setExpiration(zonedDateTime.toInstant());
            } catch (DateTimeParseException ex) {
                log.warn("Failed to parse expiration string", ex);
                // This is thrown before the save, so a bad date leaves the stored group unchanged.
                throw new ApiExecutionException("Invalid expiration date: " + newUga.getExpirationString());
            }
        } else {
            uga.setExpiration(null);
        }

        this.userGroupRepository.save(ug);

        return this.getUserGroupResponse(ug, request, RestResponse.ApiActions.UPDATED);
    }

    // Removes an assignment by its id and saves only when something matched. An unknown id gives
    // UNCHANGED and no error.
    @DeleteMapping(value = {"/{uniqueId}/user/{assignmentUniqueId}"})
    public RestItemsResponse removeUserFromGroup(@PathVariable("uniqueId") String uniqueId, @PathVariable("assignmentUniqueId") String assignmentUniqueId, HttpServletRequest request, Locale locale) throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
        AuthPojo authPojo = this.authInfoHelper.getAuth();
        Optional<UserGroup> optUg = this.userGroupRepository.findById(uniqueId);
        if (optUg.isEmpty() || !this.userCanWrite(optUg.get(), authPojo.getUserId())) {
            throw new ApiItemNotFoundException("userGroup", uniqueId);
        }

        UserGroup ug = optUg.get();
        if (ug.getUserGroupAssignments() != null) {
            // All entries whose id matches are gathered first and then removed in one step, so the
            // list is not changed while it is being streamed.
            List<UserGroupAssignment> removeUga = ug.getUserGroupAssignments().stream().filter(uga -> uga.getUniqueId().equals(assignmentUniqueId)).toList();
            if (!removeUga.isEmpty()) {
                ug.getUserGroupAssignments().removeAll(removeUga);
                this.userGroupRepository.save(ug);

                return this.getUserGroupResponse(ug, request, RestResponse.ApiActions.UPDATED);
            }
        }

        //return unchanged if not existing
        return this.getUserGroupResponse(ug, request, RestResponse.ApiActions.UNCHANGED);
    }

    // Only the owner may delete a group. Holders of a write assignment get the same not-found
    // error as for a missing group.
    @DeleteMapping(value = {"/{uniqueId}"})
    public RestItemsResponse deleteUserGroup(@PathVariable("uniqueId") String uniqueId, HttpServletRequest request, Locale locale) throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
        AuthPojo authPojo = this.authInfoHelper.getAuth();
        Optional<UserGroup> optUg = this.userGroupRepository.findById(uniqueId);
        if (optUg.isEmpty() || optUg.get().getOwnerUniqueId() == null || !optUg.get().getOwnerUniqueId().equals(authPojo.getUserId())) {
            throw new ApiItemNotFoundException("userGroup", uniqueId);
        }

        //delete only if current user is owner

        this.userGroupRepository.delete(optUg.get());

        // The answer is built from the group object still in memory, so it lists the assignments
        // the group had when it was deleted.
        return this.getUserGroupResponse(optUg.get(), request, RestResponse.ApiActions.DELETED);
    }

    // Gives write access to the owner, or to a user whose id appears in an assignment with
    // writeAccess set. For example, a user bound by id with writeAccess false, or an assignment
    // holding only a username, gets false.
    private boolean userCanWrite(UserGroup ug, String userId) {
        if (ug.getOwnerUniqueId() != null && ug.getOwnerUniqueId().equals(userId)) {
            return true;
        }
        return ug.getUserGroupAssignments() != null && ug.getUserGroupAssignments().stream().anyMatch(ga -> ga.getUserUniqueId() != null && ga.getUserUniqueId().equals(userId) && ga.isWriteAccess());
    }

    // Converts the group into assignment pojos and sets size, items and links from the current
    // request URL, together with the action the caller reports.
    private RestItemsResponse getUserGroupResponse(UserGroup ug, HttpServletRequest request, RestResponse.ApiActions apiAction) {
        RestItemsResponse resp = new RestItemsResponse();
        List<UserGroupAssignmentPojo> uga = this.userGroupAssignmentConverter.convertPojo(ug);

        resp.setAction(apiAction);
        resp.setSize(uga.size());
        resp.setItems(this.getItems(uga));
        resp.setLinks(this.getLinks(request.getRequestURL().toString()));

        return resp;
    }
}
