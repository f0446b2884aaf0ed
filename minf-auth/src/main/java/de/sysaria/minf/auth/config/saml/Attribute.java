package de.sysaria.minf.auth.config.saml;

import lombok.Data;

@Data
public class Attribute {
  private String name;
  private String nameFormat;
  /**
   * null accepts any value.
   */
  private String value;
}
