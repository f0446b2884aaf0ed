package de.sysaria.minf.auth.profile;

import org.pac4j.core.profile.definition.CommonProfileDefinition;

public class AuthProfileDefinition extends CommonProfileDefinition {

  public AuthProfileDefinition() {
    super(x -> new AuthProfile());
  }
}
