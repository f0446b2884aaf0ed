// Stand-in for pac4j-saml (OpenSAML 5 is not served here): the attributes of a SAML answer.
package org.pac4j.saml.credentials;

import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

import org.pac4j.core.credentials.Credentials;

@Getter
@Setter
public class SAML2AuthenticationCredentials extends Credentials {
    private static final long serialVersionUID = 1L;

    private List<SAMLAttribute> attributes;

    @Data
    public static class SAMLAttribute {
        private String name;
        private String nameFormat;
        private List<String> attributeValues;
    }
}
