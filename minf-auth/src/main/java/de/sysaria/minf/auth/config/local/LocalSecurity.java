package de.sysaria.minf.auth.config.local;

import de.sysaria.minf.auth.config.BaseSecurity;

import lombok.Getter;
import lombok.Setter;

/**
 * Local form login; the users are checked against their BCrypt hashes.
 */
@Getter
@Setter
public class LocalSecurity extends BaseSecurity {
  private LocalUser[] users;
}
