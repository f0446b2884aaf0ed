package de.sysaria.minf.auth.config.openid;

import de.sysaria.minf.auth.config.BaseSecurity;

import lombok.Getter;
import lombok.Setter;

import org.pac4j.oidc.config.OidcConfiguration;

/**
 * OpenID Connect client; the defaults are pac4j's own, as a null response type or client
 * authentication method is not accepted.
 */
@Getter
@Setter
public class OpenIDSecurity extends BaseSecurity {
  private String clientId;
  private String secret;
  private String discoveryURI;
  private String responseType = "code";
  private String responseMode;
  private String scope;
  private String clientAuthenticationMethod = "client_secret_basic";
  private int maxClockSkew = OidcConfiguration.DEFAULT_MAX_CLOCK_SKEW;
  private int tokenExpirationAdvance;
  private boolean useNonce;
  private boolean expireSessionWithToken = true;
  private boolean allowUnsignedIdTokens;
}
