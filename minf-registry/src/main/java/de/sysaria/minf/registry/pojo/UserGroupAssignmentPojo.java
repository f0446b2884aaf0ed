/*
 * Carries one user's assignment to a group for display and editing: identifiers, the user's name,
 * access flags, and an expiration held both as an Instant and as a separate string. The getters
 * and setters only hold values that callers fill in. The three derived checks read the stored
 * userUniqueId and expiration fields and keep no state of their own. equals and hashCode cover all
 * ten fields, and canEqual lets a subclass that overrides it refuse equality with this class,
 * which keeps equals symmetric.
 */
package de.sysaria.minf.registry.pojo;

import de.sysaria.minf.core.rest.model.Identifiable;

import java.time.Instant;

public class UserGroupAssignmentPojo implements Identifiable {

    private static final long serialVersionUID = -6436260180765554396L;

    private String uniqueId;

    private String name;
    /**
     * Stored flag set by the caller; nothing in this class computes it.
     */
    private boolean currentUserCanEdit;

    private String assignmentUniqueId;
    private String userUniqueId;
    private String username;
    private boolean writeAccess;
    private boolean owner;
    private Instant expiration;
    /**
     * Set independently of expiration, so nothing here keeps the two in agreement; a caller that
     * changes one should also change the other.
     */
    private String expirationString;


    /**
     * An assignment with no user id counts as pending, even when username is set.
     */
    public boolean isPending() {
        return userUniqueId == null;
    }

    public boolean isExpiring() {
        return expiration != null;
    }

    /**
     * Reads the clock on each call, so the same object can change from not expired to expired over
     * time without any setter running; a null expiration is never expired, and isExpiring is false
     * for it as well.
     */
    public boolean isExpired() {
        return expiration != null && expiration.isBefore(Instant.now());
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public boolean isCurrentUserCanEdit() {
        return currentUserCanEdit;
    }

    public String getAssignmentUniqueId() {
        return assignmentUniqueId;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isWriteAccess() {
        return writeAccess;
    }

    public boolean isOwner() {
        return owner;
    }

    public Instant getExpiration() {
        return expiration;
    }

    public String getExpirationString() {
        return expirationString;
    }

    public void setUniqueId(final String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCurrentUserCanEdit(final boolean currentUserCanEdit) {
        this.currentUserCanEdit = currentUserCanEdit;
    }

    public void setAssignmentUniqueId(final String assignmentUniqueId) {
        this.assignmentUniqueId = assignmentUniqueId;
    }

    public void setUserUniqueId(final String userUniqueId) {
        this.userUniqueId = userUniqueId;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public void setWriteAccess(final boolean writeAccess) {
        this.writeAccess = writeAccess;
    }

    public void setOwner(final boolean owner) {
        this.owner = owner;
    }

    public void setExpiration(final Instant expiration) {
        this.expiration = expiration;
    }

    public void setExpirationString(final String expirationString) {
        this.expirationString = expirationString;
    }

    /**
     * Compares the boolean fields first, then each object field, where null is equal only to null;
     * isPending, isExpiring and isExpired are not compared, since they follow from userUniqueId
     * and expiration.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof UserGroupAssignmentPojo other)) return false;
        // Asking the other object as well guards symmetry: if a subclass's canEqual rejects this
        // type, a.equals(b) and b.equals(a) both return false.
        if (!other.canEqual(this)) return false;
        if (this.isCurrentUserCanEdit() != other.isCurrentUserCanEdit()) return false;
        if (this.isWriteAccess() != other.isWriteAccess()) return false;
        if (this.isOwner() != other.isOwner()) return false;
        final Object this$uniqueId = this.getUniqueId();
        final Object other$uniqueId = other.getUniqueId();
        if (this$uniqueId == null ? other$uniqueId != null : !this$uniqueId.equals(other$uniqueId)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$assignmentUniqueId = this.getAssignmentUniqueId();
        final Object other$assignmentUniqueId = other.getAssignmentUniqueId();
        if (this$assignmentUniqueId == null ? other$assignmentUniqueId != null : !this$assignmentUniqueId.equals(other$assignmentUniqueId))
            return false;
        final Object this$userUniqueId = this.getUserUniqueId();
        final Object other$userUniqueId = other.getUserUniqueId();
        if (this$userUniqueId == null ? other$userUniqueId != null : !this$userUniqueId.equals(other$userUniqueId))
            return false;
        final Object this$username = this.getUsername();
        final Object other$username = other.getUsername();
        if (this$username == null ? other$username != null : !this$username.equals(other$username)) return false;
        final Object this$expiration = this.getExpiration();
        final Object other$expiration = other.getExpiration();
        if (this$expiration == null ? other$expiration != null : !this$expiration.equals(other$expiration))
            return false;
        final Object this$expirationString = this.getExpirationString();
        final Object other$expirationString = other.getExpirationString();
        if (this$expirationString == null ? other$expirationString != null : !this$expirationString.equals(other$expirationString))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof UserGroupAssignmentPojo;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // True adds 79 and false adds 97; with all three flags false the first steps give 1*59+97
        // = 156, then 156*59+97 = 9301, then 9301*59+97 = 548856.
        result = result * PRIME + (this.isCurrentUserCanEdit() ? 79 : 97);
        result = result * PRIME + (this.isWriteAccess() ? 79 : 97);
        result = result * PRIME + (this.isOwner() ? 79 : 97);
        final Object $uniqueId = this.getUniqueId();
        // A null object field adds 43 in place of its own hash code, and int overflow from the
        // repeated multiplication wraps around without an error.
        result = result * PRIME + ($uniqueId == null ? 43 : $uniqueId.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $assignmentUniqueId = this.getAssignmentUniqueId();
        result = result * PRIME + ($assignmentUniqueId == null ? 43 : $assignmentUniqueId.hashCode());
        final Object $userUniqueId = this.getUserUniqueId();
        result = result * PRIME + ($userUniqueId == null ? 43 : $userUniqueId.hashCode());
        final Object $username = this.getUsername();
        result = result * PRIME + ($username == null ? 43 : $username.hashCode());
        final Object $expiration = this.getExpiration();
        result = result * PRIME + ($expiration == null ? 43 : $expiration.hashCode());
        final Object $expirationString = this.getExpirationString();
        result = result * PRIME + ($expirationString == null ? 43 : $expirationString.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "UserGroupAssignmentPojo(uniqueId=" + this.getUniqueId() + ", name=" + this.getName() + ", currentUserCanEdit=" + this.isCurrentUserCanEdit() + ", assignmentUniqueId=" + this.getAssignmentUniqueId() + ", userUniqueId=" + this.getUserUniqueId() + ", username=" + this.getUsername() + ", writeAccess=" + this.isWriteAccess() + ", owner=" + this.isOwner() + ", expiration=" + this.getExpiration() + ", expirationString=" + this.getExpirationString() + ")";
    }
}
