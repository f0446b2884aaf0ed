// Stand-in for pac4j-saml (OpenSAML 5 is not served here): only the settings the project sets and reads.
package org.pac4j.saml.config;

import java.net.http.HttpClient;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Getters and setters only, unlike pac4j-saml, which also builds keystores and metadata resolvers
 * from these settings.
 */
@Getter
@Setter
public class SAML2Configuration {
    private String keyStoreAlias;
    private String keystorePath;
    private String privateKeyPassword;
    private String keystorePassword;
    private String identityProviderMetadataPath;
    private String serviceProviderMetadataPath;
    private String serviceProviderEntityId;
    private long maximumAuthenticationLifetime;
    private List<String> signatureAlgorithms;
    private List<String> signatureReferenceDigestMethods;
    private List<String> supportedProtocols;
    private boolean spLogoutRequestSigned;
    private boolean wantsAssertionsSigned;
    private boolean wantsResponsesSigned;
    private boolean authnRequestSigned;
    private boolean signMetadata;
    private HttpClient httpClient;
    private Map<String, String> mappedAttributes;
    private String attributeAsId;
}
