/*
 * A group of required SAML attributes and the logic that checks them.
 */
package de.sysaria.minf.auth.config.saml;

import de.sysaria.minf.auth.Constants;

import java.util.List;

import lombok.Data;

@Data
public class ConditionalAttributeGroup {
  private Constants.REQUIRED_ATTRIBUTE_CHECKLOGIC check;
  private List<Attribute> attributes;
}
