package de.sysaria.minf.auth.spring.mvc;

import de.sysaria.minf.auth.profile.AuthProfile;
import de.sysaria.minf.auth.spring.mvc.model.AuthPojo;

import java.util.List;

import org.pac4j.core.profile.ProfileManager;
import org.pac4j.core.profile.UserProfile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Simple class to retrieve information about the current authenticated user from the profile manager.
 */
public class AuthInfoHelper {
    
    private static final Logger log = LoggerFactory.getLogger(AuthInfoHelper.class);
    
    @Autowired
    private ProfileManager profileManager;
    
    /** Retrieve the current user information
     * 
     * @return (@link AuthPojo) with information about the current user.
     */
    public AuthPojo getAuth(){
       // Same result as getCurrentUserDetails.
       return getCurrentUserDetails();
    }
    
    /**
     * Returns the current user id or null when not logged in.
     */
    public String getUserId() {
        AuthPojo user = getCurrentUserDetails();
        // Can still be null if the first stored profile is null.
        if (user != null) {
            return user.getUserId();
        }
    
        return null;
    }

    public AuthPojo getCurrentUserDetails(){
        List<UserProfile> profiles = profileManager.getProfiles();
        
        // With no profiles, an empty AuthPojo is returned instead of null.
        if (profiles == null || profiles.isEmpty()) {
        	// return an empty auth token
        	return new AuthPojo();
        }
        
        if (profiles.size() > 1) {
        	log.warn("Multiple user profiles available for the session => using first");
        }
            
        // Only the first profile is used, and it must be an AuthProfile for the cast to hold.
        return getFromExtendedUserProfile((AuthProfile) profiles.get(0));
    }

    /** Generate an {@link AuthPojo} from an {@link AuthProfile}
     * 
     * @param profile the profile to convert, may be null
     * @return the generated pojo or null if no profile is given
     */
    private AuthPojo getFromExtendedUserProfile(AuthProfile profile){
        // Stays null only when no profile is given.
        AuthPojo pojo = null;
        if(profile != null){
            pojo = new AuthPojo();
            // Authenticated only while the profile is not expired.
            pojo.setAuth(!profile.isExpired());
            
            if (profile.getFirstName() != null) {
                // A first name takes precedence over the display name and the username. A null
                // family name leaves a trailing space, so "Ada" with no family name gives "Ada ".
                pojo.setDisplayName(profile.getFirstName() + " " 
                        + (profile.getFamilyName() == null ? "" : profile.getFamilyName()));
            } else if(profile.getDisplayName() != null) {
                pojo.setDisplayName(profile.getDisplayName());
            } else {
                pojo.setDisplayName(profile.getUsername());
            }
            
            pojo.setRoles(profile.getRoles());
            pojo.setLevel(profile.getLevel());
            pojo.setUserId(profile.getId());
        }
        return pojo;
    }
}
