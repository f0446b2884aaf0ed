package de.sysaria.minf.auth.config.local;

import java.util.Set;

import lombok.Data;

@Data
public class LocalUser {
  private String username;
  /**
   * BCrypt hash of the password.
   */
  private String passhash;
  private Set<String> roles;
}
