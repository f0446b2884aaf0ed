/*
 * Checks that PermissionConverter turns a profile's external roles into upper-cased permission-set
 * roles and the highest matching level, using only the mappings of the named client.
 */
package de.sysaria.minf.auth.profile.creator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.sysaria.minf.auth.config.PermissionDefinition;
import de.sysaria.minf.auth.profile.AuthProfile;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PermissionConverterTest {

  private static PermissionDefinition definition(String permissionSet, int level, Map<String, Set<String>> roleMappings) {
    PermissionDefinition definition = new PermissionDefinition();
    definition.setPermissionSet(permissionSet);
    definition.setLevel(level);
    definition.setRoleMappings(roleMappings);
    return definition;
  }

  /**
   * Definitions shared by the tests: "users" maps to administrator only for the client "other" and
   * to contributor for "saml", which lets the tests tell the clients apart.
   */
  private final List<PermissionDefinition> definitions = List.of(
      definition("administrator", 100, Map.of("saml", Set.of("admins"), "other", Set.of("users"))),
      definition("contributor", 50, Map.of("saml", Set.of("users", "staff"))));

  private AuthProfile profileWith(String... externalRoles) {
    AuthProfile profile = new AuthProfile();
    profile.setExternalRoles(new HashSet<>(Set.of(externalRoles)));
    return profile;
  }

  @Test
  void mapsExternalRolesOfTheClientToRolesAndHighestLevel() {
    // " users " with surrounding spaces still matches, and "unknown" matches nothing;
    // administrator (100) and contributor (50) both apply, so the level is 100.
    AuthProfile profile = profileWith("admins", " users ", "unknown");

    new PermissionConverter("saml", definitions).mapAndAssignRoles(profile);

    assertEquals(Set.of("ADMINISTRATOR", "CONTRIBUTOR"), profile.getRoles());
    assertEquals(100, profile.getLevel());
  }

  @Test
  void ignoresMappingsOfOtherClients() {
    // Only the saml mapping of "users" counts, giving contributor and level 50 rather than
    // administrator.
    AuthProfile profile = profileWith("users");

    new PermissionConverter("saml", definitions).mapAndAssignRoles(profile);

    assertEquals(Set.of("CONTRIBUTOR"), profile.getRoles());
    assertEquals(50, profile.getLevel());
  }

  @Test
  void leavesProfileWithoutExternalRolesOrDefinitionsUnchanged() {
    // A role already on the profile survives when there are no external roles to map.
    AuthProfile profile = profileWith();
    profile.addRole("KEPT");

    AuthProfile noDefinitions = profileWith("admins");

    new PermissionConverter("saml", definitions).mapAndAssignRoles(profile);
    // Null definitions leave the profile with no roles and level 0.
    new PermissionConverter("saml", null).mapAndAssignRoles(noDefinitions);

    assertEquals(Set.of("KEPT"), profile.getRoles());
    assertEquals(Set.of(), noDefinitions.getRoles());
    assertEquals(0, noDefinitions.getLevel());
  }
}
