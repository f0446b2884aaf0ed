/*
 * Returns SAML metadata XML under /saml/metadata, either read from the filesystem or generated
 * from configuration by SAMLMetadataHelper. The optional path segment picks the source: with none,
 * the filesystem copy is used when available; 'generate' forces generation; 'filesystem' forces
 * the file.
 */
package de.sysaria.minf.auth.spring.controller;

import de.sysaria.minf.auth.helpers.SAMLMetadataHelper;
import de.sysaria.minf.auth.spring.error.NotFoundException;
import de.sysaria.minf.auth.spring.error.SAML2MetadataNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/** Controller command to retrieve a locally cached version
 * or generation based on the configuration.
 */
@Controller
@RequestMapping("/saml/metadata")
public class SAMLMetadataController {

    @Autowired
    private SAMLMetadataHelper metadataHelper;

    @GetMapping(value = {"", "/", "/{action}"}, produces = "application/xml")
    @ResponseBody
    public String getMetadata(@PathVariable(required = false, value = "action") String action){
        
        // Any other segment gives a 404, while an empty or missing segment means the default
        // choice.
        if (action != null && !action.isEmpty() && !action.equals("generate") && !action.equals("filesystem")) {
            throw new NotFoundException();
        }
        boolean generate = (action != null && action.equals("generate"));
        boolean filesystem = (action != null && action.equals("filesystem"));
        
        String metadata;

        // && binds before ||, so 'filesystem' reads the file even when none is reported available;
        // with no segment and no file, generation runs.
        if(metadataHelper.isFilesystemMetadataAvailable() && !generate || filesystem) {
            metadata = metadataHelper.getFromFilesystem();
        } else {
            metadata = metadataHelper.generateFromConfiguration();
        }

        // A null result from either source becomes a 404 through the exception's status.
        if(metadata == null) {
            throw new SAML2MetadataNotFoundException();
        }

        return metadata;
    }

}
