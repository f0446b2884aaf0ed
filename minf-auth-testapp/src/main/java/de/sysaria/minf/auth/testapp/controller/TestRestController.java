/*
 * Exposes REST endpoints that return the pac4j profiles of the current request. The interceptors
 * in the web security configuration decide which calls need credentials, not this class.
 */
package de.sysaria.minf.auth.testapp.controller;

import java.util.List;

import org.pac4j.core.profile.ProfileManager;
import org.pac4j.core.profile.UserProfile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A simple rest controller whose endpoints are secured by the web security
 * configuration.
 * 
 *
 */
@RestController
public class TestRestController
{
    /**
     * The profile manager
     */
    @Autowired
    private ProfileManager profileManager;

    @GetMapping("/rest/get")
    public List<UserProfile> restJwt(final Model model)
    {
        return profileManager.getProfiles();
    }
    
    /**
     * GET is not secured on /rest2, so an anonymous call can get an answer with no profiles.
     */
    @GetMapping("/rest2/get")
    public List<UserProfile> restJwt2Get(final Model model)
    {
        return profileManager.getProfiles();
    }
    
    /**
     * A POST reaches this method only after a direct client has authenticated it.
     */
    @PostMapping("/rest2/post")
    public List<UserProfile> restJwt2Post(final Model model)
    {
        return profileManager.getProfiles();
    }
}
