/*
 * Supplies SAML service provider metadata, either from the file named in the settings or as a
 * small EntityDescriptor built from them. Each path returns null when it cannot produce a result
 * and logs any failure. The config is field-injected, so the helper only works as a Spring bean.
 */
package de.sysaria.minf.auth.helpers;

import de.sysaria.minf.auth.config.BaseSecurityConfig;
import de.sysaria.minf.auth.config.saml.SAMLSecurity;
import de.sysaria.minf.auth.config.saml.ServiceProvider;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Service provider metadata, read from the configured file or generated from the SAML settings;
 * null when none is available.
 */
public class SAMLMetadataHelper {
  private static final Logger log = LoggerFactory.getLogger(SAMLMetadataHelper.class);

  @Autowired
  private BaseSecurityConfig securityConfig;

  /**
   * Only checks that the path is set and the file exists, not that it is readable.
   */
  public boolean isFilesystemMetadataAvailable() {
    String resource = securityConfig.getSaml().getSp().getMetadataResource();
    return resource != null && Files.exists(Paths.get(resource));
  }

  public String getFromFilesystem() {
    // An unset path or a missing file gives null; a read error is logged and also gives null.
    if (!isFilesystemMetadataAvailable()) {
      return null;
    }
    try {
      return Files.readString(Paths.get(securityConfig.getSaml().getSp().getMetadataResource()));
    } catch (IOException e) {
      log.error("Failed to read SP metadata", e);
      return null;
    }
  }

  /**
   * Entity ID (default: base URL), signing flags, protocols and the assertion consumer service at
   * the callback URL of the SAML client.
   */
  public String generateFromConfiguration() {
    SAMLSecurity saml = securityConfig.getSaml();
    // Disabled SAML gives null, even when a metadata file is configured.
    if (!saml.isEnabled()) {
      return null;
    }
    ServiceProvider sp = saml.getSp();
    try {
      String entityId = sp.getEntityId() != null ? sp.getEntityId() : securityConfig.baseUrl().getUrl();
      String callbackUrl = securityConfig.baseUrl().getAbsoluteUrl("/callback") + "?client_name=" + saml.getAuthorizerName();
      // A null or empty list falls back to the SAML 2.0 protocol URN; several protocols are joined
      // with spaces, as protocolSupportEnumeration is a space-separated list.
      String protocols = sp.getSupportedProtocols() == null || sp.getSupportedProtocols().isEmpty()
          ? "urn:oasis:names:tc:SAML:2.0:protocol" : String.join(" ", sp.getSupportedProtocols());
      // Of the signing flags, only AuthnRequestsSigned and WantAssertionsSigned are written.
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
          + "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId + "\">\n"
          + "  <md:SPSSODescriptor AuthnRequestsSigned=\"" + sp.isAuthnRequestSigned()
          + "\" WantAssertionsSigned=\"" + sp.isWantsAssertionsSigned()
          + "\" protocolSupportEnumeration=\"" + protocols + "\">\n"
          + "    <md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\""
          + callbackUrl + "\" index=\"0\"/>\n"
          + "  </md:SPSSODescriptor>\n"
          + "</md:EntityDescriptor>\n";
    } catch (URISyntaxException e) {
      log.error("Failed to generate SP metadata", e);
      return null;
    }
  }
}
