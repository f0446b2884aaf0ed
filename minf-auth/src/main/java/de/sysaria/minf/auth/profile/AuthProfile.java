package de.sysaria.minf.auth.profile;

import de.sysaria.minf.auth.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.pac4j.core.profile.CommonProfile;
import org.pac4j.core.profile.jwt.JwtClaims;
import org.pac4j.jwt.profile.JwtGenerator;

/**
 * Profile of a signed-in user. External roles, issuer and level are kept as attributes, as only
 * attributes survive the session with the profile.
 */
public class AuthProfile extends CommonProfile {

  private static final long serialVersionUID = 1L;

  public static final String ATTRIBUTE_ISSUER = "issuer";
  public static final String ATTRIBUTE_LEVEL = "level";
  public static final String ATTRIBUTE_LINKED_ID_TRANSIENT = "linkedIdTransient";

  @SuppressWarnings("unchecked")
  public Set<String> getExternalRoles() {
    return (Set<String>) getAttribute(Constants.ATTRIBUTE_EXTERNAL_ROLES);
  }

  /**
   * Replaces the external roles; addAttribute alone would merge them into a list.
   */
  public void setExternalRoles(Set<String> externalRoles) {
    removeAttribute(Constants.ATTRIBUTE_EXTERNAL_ROLES);
    addAttribute(Constants.ATTRIBUTE_EXTERNAL_ROLES, externalRoles);
  }

  public String getIssuer() {
    return (String) getAttribute(ATTRIBUTE_ISSUER);
  }

  public void setIssuer(String issuer) {
    addAttribute(ATTRIBUTE_ISSUER, issuer);
  }

  public void setLinkedIdTransient(boolean linkedIdTransient) {
    addAttribute(ATTRIBUTE_LINKED_ID_TRANSIENT, linkedIdTransient);
  }

  /**
   * 0 while no level is set; read back from a JWT the value is a Long.
   */
  public int getLevel() {
    Number level = (Number) getAttribute(ATTRIBUTE_LEVEL);
    return level == null ? 0 : level.intValue();
  }

  public void setLevel(int level) {
    addAttribute(ATTRIBUTE_LEVEL, level);
  }

  /**
   * Claims for the JWT generator: the attributes, the user id as subject, the roles and the linked
   * id, as the JWT authenticator reads them back.
   */
  public Map<String, Object> getClaims() {
    Map<String, Object> claims = new HashMap<>(getAttributes());
    claims.put(JwtClaims.SUBJECT, getId());
    claims.put(JwtGenerator.INTERNAL_ROLES, new ArrayList<>(getRoles()));
    if (getLinkedId() != null) {
      claims.put(JwtGenerator.INTERNAL_LINKEDID, getLinkedId());
    }
    return claims;
  }
}
