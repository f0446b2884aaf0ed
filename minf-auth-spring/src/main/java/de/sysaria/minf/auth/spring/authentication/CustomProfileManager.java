/*
 * Wraps pac4j's profile manager so that reading, saving and removing stored profiles is also
 * reported to an optional ProfileActionHandler. Reads report activity, saves report logins and
 * removals report logouts. The handler is fixed at construction and may be null, in which case the
 * manager behaves like its parent. Each profile is handed over as an AuthProfile, and a profile of
 * any other type is logged and passed on as null.
 */
package de.sysaria.minf.auth.spring.authentication;

import de.sysaria.minf.auth.ProfileActionHandler;
import de.sysaria.minf.auth.profile.AuthProfile;

import java.util.LinkedHashMap;

import org.pac4j.core.context.WebContext;
import org.pac4j.core.context.session.SessionStore;
import org.pac4j.core.profile.ProfileManager;
import org.pac4j.core.profile.UserProfile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Override {@link ProfileManager} to process activity and logouts on user
 * {@link UserProfile} (manager is used for saving profiles and retrieval later
 * on)
 */
public class CustomProfileManager extends ProfileManager {

    private static final Logger log = LoggerFactory.getLogger(CustomProfileManager.class);

    /**
     * May be null, and every hook checks for that before calling it.
     */
    private final ProfileActionHandler postprocessor;

    public CustomProfileManager(WebContext context, SessionStore sessionStore,
            ProfileActionHandler postprocessor) {
        super(context, sessionStore);
        this.postprocessor = postprocessor;
    }

    /**
     * Reads the session profiles through super.retrieveAll so that profiles being logged out do
     * not also fire handleActivity, then removes the profiles from session and request.
     */
    public void removeProfiles() {
        if (postprocessor != null) {
            LinkedHashMap<String, UserProfile> profiles = super
                    .retrieveAll(true);
            for (UserProfile p : profiles.values()) {
                postprocessor.handleLogout(castOrConvert(p));
            }
        }
        // Runs after the logout callbacks, so the profiles were read while they were still stored.
        super.removeProfiles();
    }

    /**
     * Every read of the stored profiles reports each returned profile as activity, including reads
     * that pac4j makes internally. An empty map reports nothing and is returned unchanged.
     */
    @Override
    protected LinkedHashMap<String, UserProfile> retrieveAll(
            boolean readFromSession) {
        LinkedHashMap<String, UserProfile> profiles = super
                .retrieveAll(readFromSession);
        if (postprocessor == null) {
            return profiles;
        }
        for (UserProfile p : profiles.values()) {
            postprocessor.handleActivity(castOrConvert(p));
        }
        return profiles;
    }

    @Override
    protected void saveAll(LinkedHashMap<String, UserProfile> profiles,
            boolean saveInSession) {
        // Profiles are stored first and only then reported as logins, so an exception from the
        // handler propagates after the save has already happened.
        super.saveAll(profiles, saveInSession);
        if (postprocessor == null) {
            return;
        }
        for (UserProfile p : profiles.values()) {
            postprocessor.handleLogin(castOrConvert(p));
        }
    }

    /**
     * Uses a runtime type check instead of a plain cast, so a foreign profile type gives an error
     * log and null rather than a ClassCastException. Callers pass that null on to the handler.
     */
    private AuthProfile castOrConvert(UserProfile p) {
        if (AuthProfile.class.isAssignableFrom(p.getClass())) {
            return AuthProfile.class.cast(p);
        } else {
            log.error("Expected AuthProfile for processing, but received {}",
                    p.getClass().getSimpleName());
            return null;
        }
    }
}
