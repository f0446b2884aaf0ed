package de.sysaria.minf.auth.spring.controller;

import de.sysaria.minf.auth.spring.config.SecurityConfig;
import de.sysaria.minf.auth.spring.error.AuthenticatorNotAvailable;
import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.Optional;

import org.pac4j.core.client.Client;
import org.pac4j.core.config.Config;
import org.pac4j.core.context.CallContext;
import org.pac4j.core.exception.http.HttpAction;
import org.pac4j.http.client.indirect.FormClient;
import org.pac4j.jee.context.JEEContext;
import org.pac4j.jee.context.session.JEESessionStore;
import org.pac4j.jee.http.adapter.JEEHttpActionAdapter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/** Frontend controller to display a basic login form
 * if not logged in. <br>
 *
 * Only renders the form if the form client is the
 * indirect start client.
 */
@Controller
public class LoginController {

    private final String loginView;

    @Autowired
    protected AuthInfoHelper authInfoHelper;

    @Autowired
    private SecurityConfig securityConfig;

    @Autowired
    private Config config;

    @Autowired
    private JEEContext webContext;

    public LoginController(){
        this.loginView = "login";
    }
    
    /**
     *  Public Constructor
     *  @param loginView (String) Name of the template to be rendered when login form is required
     */
    public LoginController(String loginView){
        this.loginView = loginView;
    }

    @GetMapping("/login")
    public String loginForm(Map<String, Object> map,
                            @RequestParam(required = false, value = "url") String url,
                            @RequestParam(required = false, value = "error") String error,
                            @RequestParam(required = false, value = "username") String username,
                            HttpServletRequest request,
                            HttpServletResponse response) {
        // The local authorizer name must resolve to a FormClient. Its name decides below whether
        // this endpoint renders the form or redirects.
        final FormClient formClient = (FormClient)config.getClients().findClient(securityConfig.getLocal().getAuthorizerName()).get();

        // The form is rendered only when security is enabled and the configured start client is
        // this form client. Every other case redirects instead.
        if (securityConfig.isEnabled() && securityConfig.getIndirectStartClientName().equals(formClient.getName())) {
            map.put("callbackUrl", formClient.getCallbackUrl());
            map.put("username", username);
            
            // we add all enabled indirect clients except FormClient
            map.put(
                    "clients",
                    securityConfig.getEnabledIndirectClients().values().stream()
                            .filter((c) -> !FormClient.class.isAssignableFrom(c.getClass())));
            
            map.put("clientName", securityConfig.getLocal().getAuthorizerName());
            // Without a url parameter, the configured default login URL is used as the target
            // after login.
            map.put("requestUrl", url != null ? url : securityConfig.getDefaultLoginUrl());
            
            // check if local login is available
            map.put("localEnabled", securityConfig.getLocal().isEnabled());
            map.put("error", error);
            
            // Defaults to "login" when the no-argument constructor is used.
            return loginView;
        } else {
            // if we are enabled, we redirect to the startClient
            if(securityConfig.isEnabled()) {
                final Client client = config.getClients().findClient(securityConfig.getIndirectStartClientName()).get();
                final HttpAction action = client.getRedirectionAction(new CallContext(webContext, new JEESessionStore())).get();

                // Writes the redirect from the start client into the response held by webContext.
                JEEHttpActionAdapter.INSTANCE.adapt(action, webContext);
            } else {
                // if we are disabled, we redirect to the baseUrl
                response.setHeader("Location", securityConfig.baseUrl().getUrl());
                response.setStatus(HttpStatus.FOUND.value());
            }
            // No view name is returned, because the redirect set on the response is the result.
            return null;
        }
    }

    /**
     * Explicitly start login operation for named or default client
     * 
     * @param clientName optional name of the client (otherwise default is used)
     * @param map parameter map
     * @param request http servlet request
     * @param response http servlet response
     */
	@GetMapping("/startLogin")
    public void startLogin(@RequestParam(name="client", required = false) String clientName, Map<String, Object> map, HttpServletRequest request, HttpServletResponse response) {
		// With no client parameter, the configured indirect start client is used.
		if (clientName == null) {
			clientName = securityConfig.getIndirectStartClientName();
		}
		Optional<Client> client = config.getClients().findClient(clientName);
		// An unknown client name is answered with 404 through the ResponseStatus on
		// AuthenticatorNotAvailable.
		if (client.isEmpty()) {
			throw new AuthenticatorNotAvailable(clientName);
		}

		// Each call builds a fresh JEESessionStore around the shared webContext.
		final HttpAction action = client.get().getRedirectionAction(new CallContext(webContext, new JEESessionStore())).get();
        JEEHttpActionAdapter.INSTANCE.adapt(action, webContext);
    }
    
    @RequestMapping("/forceLogin")
    @ResponseBody
    public void forceLogin() {
        // The client comes only from the client_name request parameter. An HttpAction thrown
        // inside is caught and adapted like a returned one.
        try {
            final HttpAction action;
            final String clientName = webContext.getRequestParameter("client_name").map(String::valueOf).orElse("");
            Client client = config.getClients().findClient(clientName).orElseThrow(() -> new AuthenticatorNotAvailable(clientName));
            action = client.getRedirectionAction(new CallContext(webContext, new JEESessionStore())).get();
            JEEHttpActionAdapter.INSTANCE.adapt(action, webContext);
        } catch (HttpAction e) {
            JEEHttpActionAdapter.INSTANCE.adapt(e, webContext);
        }
    }

}
