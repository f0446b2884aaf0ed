package de.sysaria.minf.auth.testapp.controller;

import de.sysaria.minf.auth.profile.AuthProfile;
import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.pac4j.core.config.Config;
import org.pac4j.core.profile.ProfileManager;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.jee.context.JEEContext;
import org.pac4j.jee.context.session.JEESessionStore;
import org.pac4j.jwt.profile.JwtGenerator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * A simple controller showing the returned values for different
 * controller-endpoints.
 * 
 */
@Controller
@RequestMapping({ "/" })
public class TestController
{

    /**
     * The profile manager
     */
    @Autowired
    private ProfileManager profileManager;

    /**
     * The pac4j-context
     */
    @Autowired
    private JEEContext webContext;
    
    /**
     * The pac4j-configuration
     */
    @Autowired
    private Config config;
    
    /**
     * Helper for the auth info/role rendering
     */
    @Autowired
    private AuthInfoHelper authInfoHelper;

    /**
     * JWT generator
     */
    @Autowired
    private JwtGenerator jwtGenerator;

    /**
     * The handler is called with {@code GET /}
     * 
     * @param model Model to add view data
     * @param locale the current {@link Locale}
     * @return home view
     */
    @GetMapping
    @SuppressWarnings("squid:S1172")
    public String showHome(final Model model, final Locale locale)
    {
        // The path passed here is shown in the "home" view; it is not read from the request.
        this.addModelAttributes(model, "/");
        return "home";
    }

    /**
     * Show protected area
     * 
     * @param model Model to add view data
     * @param locale the current {@link Locale}
     * @return home view
     */
    @GetMapping("/protected/index")
    public String showProtected(final org.springframework.ui.Model model, final Locale locale)
    {
        this.addModelAttributes(model, "/protected/index");
        return "home";
    }

    /**
     * Show unprotected area
     * 
     * @param model Model to add view data
     * @param locale the current {@link Locale}
     * @return home view
     */
    @GetMapping("/unprotected/index")
    public String showUnprotected(final org.springframework.ui.Model model, final Locale locale)
    {
        this.addModelAttributes(model, "/unprotected/index");
        return "home";
    }

    /**
     * Show SAML protected area
     * 
     * @param model Model to add view data
     * @param locale the current {@link Locale}
     * @return home view
     */
    @GetMapping("/protected_saml/index")
    public String showProtectedSaml(final org.springframework.ui.Model model, final Locale locale)
    {
        this.addModelAttributes(model, "/protected_saml/index");
        return "home";
    }

    /**
     * Show local admin area
     * 
     * @param model Model to add view data
     * @param locale the current {@link Locale}
     * @return home view
     */
    @GetMapping("/localadmin/index")
    public String showLocalAdmin(final org.springframework.ui.Model model, final Locale locale)
    {
        this.addModelAttributes(model, "/localadmin/index");
        return "home";
    }

    /**
     * @param map Model to add view data
     * @return jwt token view
     */
    @GetMapping("/protected/jwt")
    @SuppressWarnings("squid:S1172")
    public String jwt(final Map<String, Object> map)
    {
        // If there is no profile, the view gets an empty token.
        String token = "";
        final Optional<UserProfile> profile = this.profileManager.getProfile();
        if (profile.isPresent())
        {
            // create a JWT based on the profile
            final AuthProfile authProfile = AuthProfile.class.cast(profile.get());
            token = this.jwtGenerator.generate(authProfile.getClaims());
        }
        map.put("token", token);
        return "jwt";
    }

    /**
     * Add pac4j profiles and session data to request model.
     * 
     * @param model Model to add view data to
     * @param request current request
     */
    private void addModelAttributes(final Model model, final String request)
    {
        // Every page rendered with the "home" view depends on these attributes. If the template
        // uses one more, it has to be added here.
        model.addAttribute("request", request);
        model.addAttribute("profiles", this.profileManager.getProfiles());
        // Passing false reads the session id without creating a session, and "nosession" is shown
        // when there is none.
        model.addAttribute("sessionId", new JEESessionStore().getSessionId(webContext, false).orElse("nosession"));
        model.addAttribute("auth", this.authInfoHelper.getAuth());
        model.addAttribute("userId", this.authInfoHelper.getUserId());
        // Only the configured client names reach the view, not the client objects.
        // The clients map stays null until pac4j has initialised the clients.
        config.getClients().init();
        model.addAttribute("clients", config.getClients().getClientsMap().keySet());
    }

}
