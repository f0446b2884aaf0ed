/*
 * SAML settings: keystore, identity provider metadata URL and service provider options. Each
 * nested part starts as an empty object, so chains such as getSp() return non-null unless a setter
 * replaces them.
 */
package de.sysaria.minf.auth.config.saml;

import de.sysaria.minf.auth.config.BaseSecurity;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SAMLSecurity extends BaseSecurity {
  private Keystore keystore = new Keystore();
  /**
   * Metadata of the identity provider.
   */
  private Metadata metadata = new Metadata();
  private ServiceProvider sp = new ServiceProvider();

  @Data
  public static class Keystore {
    private String alias;
    private String path;
    private String pass;
    private String aliaspass;
  }

  @Data
  public static class Metadata {
    private String url;
  }
}
