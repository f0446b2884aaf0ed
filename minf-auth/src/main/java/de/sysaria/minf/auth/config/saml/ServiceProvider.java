package de.sysaria.minf.auth.config.saml;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ServiceProvider {
  private List<ConditionalAttributeGroup> requiredAttributeGroups = new ArrayList<>();
  /**
   * File path of the SP metadata; used only when the file exists.
   */
  private String metadataResource;
  private long maxAuthAge;
  private List<String> signingMethods;
  private List<String> digestMethods;
  private List<String> supportedProtocols;
  /**
   * Defaults to the base URL when null.
   */
  private String entityId;
  private boolean logoutRequestSigned;
  private boolean wantsAssertionsSigned;
  private boolean wantsResponsesSigned;
  private boolean authnRequestSigned;
  private boolean signMetadata;
  private HttpClient httpClient;
  private Map<String, String> mappedAttributesNameMap;
}
