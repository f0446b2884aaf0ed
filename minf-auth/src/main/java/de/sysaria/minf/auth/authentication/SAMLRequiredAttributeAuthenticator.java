/*
 * Extends pac4j's SAML2 authentication so that a login only succeeds when the returned assertion
 * carries the attributes that the service provider configuration demands. validate lets the parent
 * check the SAML response first, then passes its attributes to hasAllRequiredAttributes. That
 * method walks the configured groups, each with an AND, OR or OPTIONAL check mode. A failed check
 * is logged and turned into a RequiredAttributesException rather than an empty result. The
 * configuration object is kept for the authenticator's lifetime and read on every validation.
 */
package de.sysaria.minf.auth.authentication;

import de.sysaria.minf.auth.Constants;
import de.sysaria.minf.auth.config.saml.Attribute;
import de.sysaria.minf.auth.config.saml.ConditionalAttributeGroup;
import de.sysaria.minf.auth.config.saml.ServiceProvider;
import de.sysaria.minf.auth.error.RequiredAttributesException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.pac4j.core.context.CallContext;
import org.pac4j.core.credentials.Credentials;
import org.pac4j.saml.credentials.SAML2AuthenticationCredentials;
import org.pac4j.saml.credentials.authenticator.SAML2Authenticator;
import org.pac4j.saml.logout.impl.SAML2LogoutValidator;
import org.pac4j.saml.profile.api.SAML2ResponseValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLRequiredAttributeAuthenticator extends SAML2Authenticator {

  private static final Logger log = LoggerFactory.getLogger(SAMLRequiredAttributeAuthenticator.class);

  private final ServiceProvider spConfigProperties;

  public SAMLRequiredAttributeAuthenticator(SAML2ResponseValidator loginValidator,
          SAML2LogoutValidator logoutValidator, String attributeAsId, Map<String, String> mappedAttributes,
          ServiceProvider spConfigProperties) {
    super(loginValidator, logoutValidator, attributeAsId, mappedAttributes);

    this.spConfigProperties = spConfigProperties;
  }

  public SAMLRequiredAttributeAuthenticator(SAML2ResponseValidator loginValidator,
          SAML2LogoutValidator logoutValidator, String attributeAsId, ServiceProvider spConfigProperties) {
    // Delegates with an empty mutable map, so this constructor maps no attributes.
    this(loginValidator, logoutValidator, attributeAsId, new HashMap<>(), spConfigProperties);
  }

  @Override
  public Optional<Credentials> validate(CallContext ctx, Credentials extractedCredentials) {
    // The parent's SAML validation runs first, so the attribute check below only sees credentials
    // it accepted.
    Optional<Credentials> optCredentials = super.validate(ctx, extractedCredentials);
    SAML2AuthenticationCredentials saml2credentials = (SAML2AuthenticationCredentials) optCredentials.get();
    boolean hasAllAttributes = hasAllRequiredAttributes(saml2credentials.getAttributes());
    if (hasAllAttributes) {
      log.debug("Profile validated: {}", saml2credentials.getUserProfile());
      return optCredentials;
    } else {
      log.warn("Profile misses required attributes: {}", saml2credentials.getUserProfile());
      throw new RequiredAttributesException("Profile missing required attributes");
    }
  }

  /**
   * All groups must pass: under AND every required attribute must match, under OR at least one,
   * and OPTIONAL always passes. A required attribute with a null value matches on name format and
   * name alone.
   */
  public boolean hasAllRequiredAttributes(List<SAML2AuthenticationCredentials.SAMLAttribute> providedAttributes) {
    List<ConditionalAttributeGroup> reqAttrGroups = spConfigProperties.getRequiredAttributeGroups();
    //no required attributes configured; allow access anyway
    if (reqAttrGroups.isEmpty()) {
      return true;
    }

    //profile misses all attributes; no required attribute group mapped
    if (providedAttributes == null || providedAttributes.isEmpty()) {
      return false;
    }
    for (ConditionalAttributeGroup attrGroup : reqAttrGroups) {
      boolean orMatch = false;
      if (attrGroup.getAttributes() != null) {
        for (Attribute reqAttr : attrGroup.getAttributes()) {
          boolean match = false;
          for (SAML2AuthenticationCredentials.SAMLAttribute attr : providedAttributes) {
            if (attr.getNameFormat().equals(reqAttr.getNameFormat()) && attr.getName().equals(reqAttr.getName()) && (
                        (reqAttr.getValue() != null && attr.getAttributeValues().contains(reqAttr.getValue())) || reqAttr.getValue() == null)) {
              match = true;
              orMatch = true;
              break;
            }
          }
          if (!match && attrGroup.getCheck().equals(Constants.REQUIRED_ATTRIBUTE_CHECKLOGIC.AND)) {
            return false;
          }

          // E.g. for an OR group requiring role=admin or role=staff, with provided role values
          // [staff]: the first attribute misses, the second sets orMatch and ends the group.
          if (orMatch && attrGroup.getCheck().equals(Constants.REQUIRED_ATTRIBUTE_CHECKLOGIC.OR)) {
            break;
          }
        }
      }

      // An OR group whose attribute list is null also ends up here and fails.
      if (!orMatch && attrGroup.getCheck().equals(Constants.REQUIRED_ATTRIBUTE_CHECKLOGIC.OR)) {
        return false;
      }
    }

    return true;
  }
}
