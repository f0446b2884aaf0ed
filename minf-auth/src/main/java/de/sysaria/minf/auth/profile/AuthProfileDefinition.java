package de.sysaria.minf.auth.profile;

import org.pac4j.core.profile.UserProfile;
import org.pac4j.core.profile.definition.CommonProfileDefinition;

public class AuthProfileDefinition extends CommonProfileDefinition {

  public AuthProfileDefinition() {
    super(x -> new AuthProfile());
  }

  /**
   * An AuthProfile with the id, linked id, attributes and roles of a provider's profile; the user
   * name becomes an attribute of its own (OpenID: preferred_username, GitHub: login).
   */
  public AuthProfile copyOf(UserProfile sourceProfile) {
    var profile = (AuthProfile) newProfile();
    profile.setId(sourceProfile.getId());
    profile.setLinkedId(sourceProfile.getLinkedId());
    profile.addAttributes(sourceProfile.getAttributes());
    profile.addRoles(sourceProfile.getRoles());
    profile.addAttribute("username", sourceProfile.getUsername());
    return profile;
  }
}
