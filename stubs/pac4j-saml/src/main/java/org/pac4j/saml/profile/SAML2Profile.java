// Stand-in for pac4j-saml (OpenSAML 5 is not served here): the profile of a SAML answer.
package org.pac4j.saml.profile;

import org.pac4j.core.profile.CommonProfile;

public class SAML2Profile extends CommonProfile {
    private static final long serialVersionUID = 1L;

    public String getIssuerEntityID() {
        return (String) getAttribute("issuerId");
    }
}
