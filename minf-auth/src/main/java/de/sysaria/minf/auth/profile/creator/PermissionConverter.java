/*
 * Maps a profile's external roles onto configured permission definitions for one client name, then
 * writes the results back into the profile. mapAndAssignRoles is the entry point: canMapRoles
 * gates it, getMappedRoles picks the matching definitions, and the profile receives their
 * upper-cased permission-set names as roles and their highest level.
 */
package de.sysaria.minf.auth.profile.creator;

import de.sysaria.minf.auth.config.PermissionDefinition;
import de.sysaria.minf.auth.profile.AuthProfile;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class PermissionConverter {

    public static final String ROLE_PREFIX = "ROLE_";

    protected final String clientName;
    protected final List<PermissionDefinition> permissionDefinitions;

    /**
     * Keeps a definition when any trimmed, non-blank external role appears in its mapping list for
     * clientName; for example, external role " admins " matches a mapping of clientName to
     * ["admins"]. Mapping entries are compared untrimmed, and results follow the definition list's
     * order.
     */
    protected Set<PermissionDefinition> getMappedRoles(AuthProfile profile) {
        Set<PermissionDefinition> roles = new LinkedHashSet<>();
        for (var rm : permissionDefinitions) {
            for (var client : rm.getRoleMappings().keySet()) {
                if (!client.equals(clientName)) continue;
                for (var extRole : profile.getExternalRoles()) {
                    if (!extRole.trim().isEmpty()
                            && rm.getRoleMappings().get(client).contains(extRole.trim())
                            && !roles.contains(rm)) {
                        roles.add(rm);
                    }
                }
            }
        }

        return roles;
    }

    protected void mapAndAssignRoles(AuthProfile profile) {
        // When the gate fails, the profile's existing roles and level are left untouched.
        if (!canMapRoles(profile)) return;

        var mappedDefinitions = getMappedRoles(profile);
        // assign internal roles based on mapping
        profile.setRoles(mappedDefinitions.stream()
                .map(pd -> pd.getPermissionSet().toUpperCase())
                .collect(Collectors.toSet()));

        // The highest level wins, so levels 10 and 30 give 30, and no match gives 0.
        profile.setLevel(mappedDefinitions.stream()
                .mapToInt(PermissionDefinition::getLevel).max().orElse(0)
        );
    }

    private boolean canMapRoles(AuthProfile profile) {
        return (clientName != null
                && profile.getExternalRoles() != null
                && !profile.getExternalRoles().isEmpty()
                && permissionDefinitions != null
                && !permissionDefinitions.isEmpty()
        );
    }

}
