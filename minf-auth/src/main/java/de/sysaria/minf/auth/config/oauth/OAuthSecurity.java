package de.sysaria.minf.auth.config.oauth;

import de.sysaria.minf.auth.config.BaseSecurity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OAuthSecurity extends BaseSecurity {
  /**
   * Only "github" is mapped to an API.
   */
  private String api;
  private String scope;
  private String clientId;
  private String secret;
}
