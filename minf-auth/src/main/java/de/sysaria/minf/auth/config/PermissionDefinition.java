/*
 * Lombok bean holding a permission set name, a level and role mappings.
 */
package de.sysaria.minf.auth.config;

import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class PermissionDefinition {
  private String permissionSet;
  private int level;

  private Map<String, Set<String>> roleMappings;
}
