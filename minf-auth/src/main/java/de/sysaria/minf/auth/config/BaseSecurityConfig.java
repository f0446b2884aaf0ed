/*
 * Collects the application's security settings: local, SAML and REST login blocks that always
 * exist, optional OpenID and OAuth arrays, and permission definitions with a hierarchy string. It
 * also holds the base URL with its login and logout fallbacks, and maps of enabled indirect and
 * direct pac4j clients. The client maps start empty, nothing here fills them, and their getters
 * return the live maps. JWT generators and authenticators built here share one signature and one
 * encryption configuration, both made once from the salt on first use.
 */
package de.sysaria.minf.auth.config;

import de.sysaria.minf.auth.config.local.LocalSecurity;
import de.sysaria.minf.auth.config.oauth.OAuthSecurity;
import de.sysaria.minf.auth.config.openid.OpenIDSecurity;
import de.sysaria.minf.auth.config.rest.RESTSecurity;
import de.sysaria.minf.auth.config.saml.SAMLSecurity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.pac4j.core.client.Client;
import org.pac4j.core.util.generator.RandomValueGenerator;
import org.pac4j.jwt.config.encryption.SecretEncryptionConfiguration;
import org.pac4j.jwt.config.signature.SecretSignatureConfiguration;
import org.pac4j.jwt.credentials.authenticator.JwtAuthenticator;
import org.pac4j.jwt.profile.JwtGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseSecurityConfig {
  private static final Logger log = LoggerFactory.getLogger(BaseSecurityConfig.class);

  protected final LocalSecurity local = new LocalSecurity();
  protected final SAMLSecurity saml = new SAMLSecurity();
  protected final RESTSecurity rest = new RESTSecurity();
  /**
   * Unlike the blocks above, these stay null until their setters are called.
   */
  protected OpenIDSecurity[] openid;
  protected OAuthSecurity[] oauth;
  protected String salt;

  protected String permissionHierarchy = "";
  protected List<PermissionDefinition> permissionDefinitions;

  /**
   * Used by both URL fallbacks below and by baseUrl(); the BaseUrl object adds a trailing slash if
   * it is missing.
   */
  private String baseUrl = "http://localhost:8080/";
  protected String defaultLoginUrl = null;
  protected String defaultLogoutUrl = null;
  /**
   * LinkedHashMap keeps the clients in insertion order when iterated.
   */
  protected Map<String, Client> enabledIndirectClients = new LinkedHashMap<>(0);
  protected Map<String, Client> enabledDirectClients = new LinkedHashMap<>(0);

  private BaseUrl baseSecUrl;

  /**
   * A null default falls back to the raw configured base URL string, not the slash-normalized
   * BaseUrl.
   */
  public String getDefaultLoginUrl() {
    return defaultLoginUrl == null ? baseUrl : defaultLoginUrl;
  }

  public String getDefaultLogoutUrl() {
    return defaultLogoutUrl == null ? baseUrl : defaultLogoutUrl;
  }

  /**
   * Built once and cached, so a setBaseUrl after the first call changes only the login and logout
   * fallbacks, not the returned object.
   */
  public BaseUrl baseUrl() {
    if (baseSecUrl == null) {
      log.info("Base URL for security: {}", baseUrl);
      baseSecUrl = new BaseUrl(baseUrl);
    }
    return baseSecUrl;
  }

  private SecretSignatureConfiguration secretSignatureConfiguration;
  private SecretEncryptionConfiguration secretEncryptionConfiguration;

  /**
   * The generator and every authenticator reuse the same two configuration objects, so both sides
   * use the same salt-derived secrets.
   */
  public JwtGenerator getJwtGenerator() {
    checkSecretConfiguration();

    final JwtGenerator generator = new JwtGenerator();
    generator.setSignatureConfiguration(secretSignatureConfiguration);
    generator.setEncryptionConfiguration(secretEncryptionConfiguration);
    return generator;
  }

  public JwtAuthenticator getJwtAuthenticator() {
    checkSecretConfiguration();

    final JwtAuthenticator authenticator = new JwtAuthenticator();
    authenticator.setSignatureConfiguration(secretSignatureConfiguration);
    authenticator.setEncryptionConfiguration(secretEncryptionConfiguration);

    authenticator.setIdentifierGenerator(new RandomValueGenerator());

    return authenticator;
  }

  /**
   * Creates each configuration only while it is null, from the salt current at that moment; a
   * later setSalt does not affect them.
   */
  private void checkSecretConfiguration() {
    if (secretSignatureConfiguration == null) {
      secretSignatureConfiguration = new SecretSignatureConfiguration(salt);
    }
    if (secretEncryptionConfiguration == null) {
      secretEncryptionConfiguration = new SecretEncryptionConfiguration(salt);
    }
  }

  public LocalSecurity getLocal() {
    return local;
  }

  public SAMLSecurity getSaml() {
    return saml;
  }

  public RESTSecurity getRest() {
    return rest;
  }

  public OpenIDSecurity[] getOpenid() {
    return openid;
  }

  public void setOpenid(OpenIDSecurity[] openid) {
    this.openid = openid;
  }

  public OAuthSecurity[] getOauth() {
    return oauth;
  }

  public void setOauth(OAuthSecurity[] oauth) {
    this.oauth = oauth;
  }

  public String getSalt() {
    return salt;
  }

  public void setSalt(String salt) {
    this.salt = salt;
  }

  public String getPermissionHierarchy() {
    return permissionHierarchy;
  }

  public void setPermissionHierarchy(String permissionHierarchy) {
    this.permissionHierarchy = permissionHierarchy;
  }

  public List<PermissionDefinition> getPermissionDefinitions() {
    return permissionDefinitions;
  }

  public void setPermissionDefinitions(List<PermissionDefinition> permissionDefinitions) {
    this.permissionDefinitions = permissionDefinitions;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  public void setDefaultLoginUrl(String defaultLoginUrl) {
    this.defaultLoginUrl = defaultLoginUrl;
  }

  public void setDefaultLogoutUrl(String defaultLogoutUrl) {
    this.defaultLogoutUrl = defaultLogoutUrl;
  }

  public Map<String, Client> getEnabledIndirectClients() {
    return enabledIndirectClients;
  }

  public Map<String, Client> getEnabledDirectClients() {
    return enabledDirectClients;
  }
}
