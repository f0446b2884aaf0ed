/*
 * Builds the pac4j security configuration for a Spring application from the authentication
 * sections inherited from BaseSecurityConfig. Separate bean methods turn the local form login,
 * OpenID Connect, OAuth and SAML settings into lists of OrderedClient-wrapped indirect clients,
 * and turn the REST setting into three optional JWT direct clients. config() receives those lists
 * from Spring, merges and sorts them, and records them by name in the inherited enabled-client
 * maps. From those maps it derives the enabled flag, the client that starts a login and the direct
 * client names. Those three fields keep their defaults (false and null) until config() has run.
 */
package de.sysaria.minf.auth.spring.config;

import com.github.scribejava.apis.GitHubApi;
import com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod;

import de.sysaria.minf.auth.ProfileActionHandler;
import de.sysaria.minf.auth.config.BaseSecurity;
import de.sysaria.minf.auth.config.BaseSecurityConfig;
import de.sysaria.minf.auth.config.OrderedClient;
import de.sysaria.minf.auth.config.oauth.OAuthSecurity;
import de.sysaria.minf.auth.config.openid.OpenIDSecurity;
import de.sysaria.minf.auth.helpers.SAMLMetadataHelper;
import de.sysaria.minf.auth.profile.creator.ExtendedOAuthProfileCreator;
import de.sysaria.minf.auth.profile.creator.ExtendedOidcProfileCreator;
import de.sysaria.minf.auth.profile.creator.JwtProfileCreator;
import de.sysaria.minf.auth.profile.creator.LocalProfileCreator;
import de.sysaria.minf.auth.profile.creator.SamlProfileCreator;
import de.sysaria.minf.auth.saml.CustomSAML2Client;
import de.sysaria.minf.auth.spring.authentication.CustomProfileManager;
import de.sysaria.minf.auth.spring.authentication.LocalUsernamePasswordAuthenticator;
import de.sysaria.minf.auth.spring.mvc.AuthInfoHelper;

import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.pac4j.core.client.BaseClient;
import org.pac4j.core.client.Client;
import org.pac4j.core.client.Clients;
import org.pac4j.core.client.DirectClient;
import org.pac4j.core.client.IndirectClient;
import org.pac4j.core.config.Config;
import org.pac4j.http.client.direct.DirectBearerAuthClient;
import org.pac4j.http.client.direct.HeaderClient;
import org.pac4j.http.client.direct.ParameterClient;
import org.pac4j.http.client.indirect.FormClient;
import org.pac4j.jwt.profile.JwtGenerator;
import org.pac4j.oauth.client.OAuth20Client;
import org.pac4j.oauth.config.OAuth20Configuration;
import org.pac4j.oauth.profile.github.GitHubProfileDefinition;
import org.pac4j.oidc.client.OidcClient;
import org.pac4j.oidc.config.OidcConfiguration;
import org.pac4j.saml.client.SAML2Client;
import org.pac4j.saml.config.SAML2Configuration;
import org.pac4j.springframework.web.CallbackController;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

@Configuration
@ComponentScan
public class SecurityConfig extends BaseSecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

    /**
     * Set by config(): false only when local login is disabled and the form client is the only
     * indirect client.
     */
    private boolean enabled;

    /**
     * Name of the indirect client a login starts with, chosen in config().
     */
    private String indirectStartClientName;

    /**
     * Comma-joined names of the enabled direct clients, for example "headerClient,parameterClient"
     * when two are enabled.
     */
    private String directClientNames;

    @Bean
    public AuthInfoHelper authInfoHelper() {
        return new AuthInfoHelper();
    }

    @Bean
    public CallbackController callbackController() {
        final CallbackController callbackController = new CallbackController();
        // Used after a successful callback when no other target URL applies.
        callbackController.setDefaultUrl(baseUrl().getUrl());
        return callbackController;
    }

    @Bean
    public JwtGenerator jwtGenerator() {
        // Exposes the JWT generator held by the base class as a bean.
        return super.getJwtGenerator();
    }

    @Bean
    public SAMLMetadataHelper metadataHelper() {
        return new SAMLMetadataHelper();
    }

    /**
     * Spring fills indirectClients with every List<OrderedClient<IndirectClient>> bean below
     * (form, OpenID, OAuth, SAML) and directClients with every Optional<DirectClient> bean, so a
     * disabled method shows up as an empty list or an empty Optional.
     */
    @Bean
    public Config config(Optional<ProfileActionHandler> profileActionHandler,
            List<List<OrderedClient<IndirectClient>>> indirectClients,
            List<Optional<DirectClient>> directClients) throws URISyntaxException {

        List<OrderedClient<? extends Client>> clients = new ArrayList<>();

        // Flattens the per-method lists into one list, keeping each client's configured order.
        clients.addAll(indirectClients.stream().flatMap(c -> c.stream()).toList());

        // here, the indirect clients are the clients which perform a redirection to the identity provider
        // the direct ones authenticate each request with a JWT token (bearer, header or url parameter)
        clients.addAll(directClients.stream()
                .filter(d -> d.isPresent())
                .map(d -> new OrderedClient<DirectClient>(Integer.MAX_VALUE, d.get()))
                .toList());

        // Sorting before addClients and before building Clients lets both see the clients in
        // order. Direct clients carry Integer.MAX_VALUE, so they land after any indirect client
        // with a smaller order.
        Collections.sort(clients);  // by order attribute

        // initialize enabled clients
        addClients(clients);

        // pac4j:
        final Config config = new Config(
                new Clients(baseUrl().getAbsoluteUrl("/callback"),
                        clients.stream().map(OrderedClient::getClient).collect(Collectors.toList())));

        // A fresh CustomProfileManager is created per context and session store; it receives null
        // when no ProfileActionHandler bean exists.
        config.setProfileManagerFactory((ctx, sst) -> new CustomProfileManager(ctx, sst, profileActionHandler.orElse(null)));

        // Must run after addClients, which fills the map whose keys are joined here.
        directClientNames = String.join(",", getEnabledDirectClients().keySet());

        // getFormClients always contributes the form client, so the map holds at least one entry
        // and a size of 1 means no external provider is enabled. Clients sharing an authorizer
        // name occupy one map key and count once.
        if (!getLocal().isEnabled() && getEnabledIndirectClients().size() == 1) {
            log.warn("No indirect clients configured: security is DISABLED");
            enabled = false;
        } else {

            // choose indirect client default for starting the authentication process if local form client is not possible:
            if (!getLocal().isEnabled() && getEnabledIndirectClients().size() <= 2) {
                // Only reached with exactly two indirect clients, the form client and one
                // provider. For example, local disabled plus one OpenID client selects that OpenID
                // client, so get() finds a value.
                indirectStartClientName = getEnabledIndirectClients().values().stream()
                        .filter(c -> !FormClient.class.isAssignableFrom(c.getClass()))
                        .map(c -> c.getName())
                        .findFirst()
                        .get();  // take the first non form client:
            } else {
                // Used when local login is enabled, or when it is disabled but three or more
                // indirect clients exist (for example OpenID plus SAML plus the form client):
                // login then starts at the form client's name.
                indirectStartClientName = getLocal().getAuthorizerName();
            }

            enabled = true;
            
            // Logs the injected list of Optionals, not the joined names.
            log.debug("Initialized security: \ndirectClients: {}\nindirectStartClient: {}", directClients, indirectStartClientName);
        }

        return config;
    }

    @Bean
    public Optional<DirectClient> directBearerAuthClient() {

        // With REST disabled the bean is an empty Optional, which config() filters out.
        if (!rest.isEnabled()) {
            return Optional.empty();
        }

        // Authenticates requests carrying a bearer JWT through the JWT authenticator held by the
        // base class.
        final DirectBearerAuthClient directBearerAuthClient = new DirectBearerAuthClient(super.getJwtAuthenticator());
        directBearerAuthClient.setName("directBearerAuthClient");
        // Each of the three direct clients turns the validated JWT into a profile with
        // JwtProfileCreator.
        directBearerAuthClient.setProfileCreator(new JwtProfileCreator());
        return Optional.of(directBearerAuthClient);
    }

    @Bean
    public Optional<DirectClient> headerClient() {

        if (!rest.isEnabled()) {
            return Optional.empty();
        }

        // Reads the JWT from a request header named "token".
        final HeaderClient headerClient = new HeaderClient("token", super.getJwtAuthenticator());
        headerClient.setName("headerClient");
        headerClient.setProfileCreator(new JwtProfileCreator());
        return Optional.of(headerClient);
    }

    @Bean
    public Optional<DirectClient> parameterClient() {

        if (!rest.isEnabled()) {
            return Optional.empty();
        }

        // the direct access token:
        final ParameterClient parameterClient = new ParameterClient("token", super.getJwtAuthenticator());
        parameterClient.setName("parameterClient");
        parameterClient.setProfileCreator(new JwtProfileCreator());
        parameterClient.setSupportGetRequest(true);
        parameterClient.setSupportPostRequest(false);
        return Optional.of(parameterClient);
    }

    @Bean
    public List<OrderedClient<IndirectClient>> getFormClients() throws URISyntaxException {

        // Unlike the other client methods, this one returns a form client whether or not local
        // login is enabled, which config() relies on when counting clients.
        List<OrderedClient<IndirectClient>> localClients = new ArrayList<>();

        LocalUsernamePasswordAuthenticator localAuthenticator = new LocalUsernamePasswordAuthenticator();
        // BCrypt matching means configured local passwords are compared as BCrypt hashes.
        localAuthenticator.setEncoder(new BCryptPasswordEncoder());

        if (local.isEnabled()) {
            // When local login is disabled the authenticator receives no user configurations.
            localAuthenticator.setLocalUserConfigurations(local.getUsers());
        }

        // The form is served at the absolute "/login" URL under the base URL.
        final FormClient c = new FormClient(baseUrl().getAbsoluteUrl("/login"), localAuthenticator);
        setBaseClientConfig(c, local);
        // The profile creator gets this configuration object as well as the client.
        c.setProfileCreator(new LocalProfileCreator(c, this));
        localClients.add(new OrderedClient<IndirectClient>(local.getOrder(), c));
        return localClients;
    }

    @Bean
    public List<OrderedClient<IndirectClient>> getOpenIDClients() {

        List<OrderedClient<IndirectClient>> openidClients = new ArrayList<>();

        // openid clients
        if (openid == null || openid.length == 0) {
            return openidClients;
        }

        for (OpenIDSecurity openidsec : openid) {

            // Disabled entries are skipped and contribute nothing.
            if (openidsec.isEnabled()) {
                OidcConfiguration config = new OidcConfiguration();
                config.setClientId(openidsec.getClientId());
                config.setSecret(openidsec.getSecret());
                config.setDiscoveryURI(openidsec.getDiscoveryURI());
                config.setResponseType(openidsec.getResponseType());
                config.setResponseMode(openidsec.getResponseMode());
                config.setScope(openidsec.getScope());
                config.setUseNonce(openidsec.isUseNonce());

                // The configured method name is wrapped in the Nimbus ClientAuthenticationMethod
                // type that OidcConfiguration expects.
                config.setClientAuthenticationMethod(new ClientAuthenticationMethod(openidsec.getClientAuthenticationMethod()));

                config.setMaxClockSkew(openidsec.getMaxClockSkew());
                config.setExpireSessionWithToken(openidsec.isExpireSessionWithToken());
                config.setTokenExpirationAdvance(openidsec.getTokenExpirationAdvance());

                config.setAllowUnsignedIdTokens(openidsec.isAllowUnsignedIdTokens());

                final OidcClient c = new OidcClient(config);
                setBaseClientConfig(c, openidsec);
                // The profile creator shares the same configuration object and client, so it sees
                // the settings applied above.
                final ExtendedOidcProfileCreator profileCreator = new ExtendedOidcProfileCreator(config, c);
                c.setProfileCreator(profileCreator);

                openidClients.add(new OrderedClient<IndirectClient>(openidsec.getOrder(), c));
            }
        }

        return openidClients;
    }

    @Bean
    public List<OrderedClient<IndirectClient>> getOauthClients() {

        List<OrderedClient<IndirectClient>> oauthClients = new ArrayList<>();

        // oauth clients
        if (oauth == null || oauth.length == 0) {
            return oauthClients;
        }

        for (OAuthSecurity oauthsec : oauth) {

            if (oauthsec.isEnabled()) {

                final OAuth20Configuration config = new OAuth20Configuration();

                // config:
                if (oauthsec.getApi() != null && !oauthsec.getApi().isBlank()) {
                    if (oauthsec.getApi().equals("github")) {
                        config.setApi(GitHubApi.instance());
                        config.setProfileDefinition(new GitHubProfileDefinition());
                    } else {
                        log.warn("Unknown OAuth API: {}, security client not configured", oauthsec.getApi());
                        continue;
                    }
                } else {
                    log.warn("No OAuth API specified, security client not configured", oauthsec.getApi());
                    continue;
                }

                config.setScope(oauthsec.getScope());
                config.setKey(oauthsec.getClientId());
                config.setSecret(oauthsec.getSecret());

                // create:
                final OAuth20Client c = new OAuth20Client();
                // Name and display properties are set before the configuration is attached; the
                // name becomes this client's key in the enabled-client maps.
                setBaseClientConfig(c, oauthsec);
                c.setConfiguration(config);
                c.setProfileCreator(new ExtendedOAuthProfileCreator(config, c));

                oauthClients.add(new OrderedClient<IndirectClient>(oauthsec.getOrder(), c));
            }
        }

        return oauthClients;
    }

    @Bean
    public List<OrderedClient<IndirectClient>> getSamlClient() throws URISyntaxException {

        List<OrderedClient<IndirectClient>> samlClients = new ArrayList<>();

        // With SAML disabled an empty list is returned, so no SAML client takes part in sorting or
        // counting.
        if (!saml.isEnabled()) {
            return samlClients;
        }
     
        SAML2Configuration cfg = new SAML2Configuration();
        // Keystore alias, path and both passwords come from the keystore section and are used for
        // SAML signing.
        cfg.setKeyStoreAlias(saml.getKeystore().getAlias());
        cfg.setKeystorePath(saml.getKeystore().getPath());
        cfg.setPrivateKeyPassword(saml.getKeystore().getAliaspass());
        cfg.setKeystorePassword(saml.getKeystore().getPass());

        // The identity provider metadata location is taken from the metadata URL setting.
        cfg.setIdentityProviderMetadataPath(saml.getMetadata().getUrl());

        if (saml.getSp().getMetadataResource() != null) {
            // A configured SP metadata file that does not exist is logged with a
            // FileNotFoundException and the path is left unset, the same as when no path is
            // configured.
            if (!Files.exists(Paths.get(saml.getSp().getMetadataResource()))) {
                log.warn("Configured SP metadata resource does not exist", new FileNotFoundException(saml.getSp().getMetadataResource()));
            } else {
                cfg.setServiceProviderMetadataPath(saml.getSp().getMetadataResource());
            }
        } else {
            // in this case, the metadata will be dynamically created for each singleton instance
            log.info("SP metadata resource is not configured (auth.saml.sp.metadataResource); metadata will be generated and served in-memory");
        }

        cfg.setMaximumAuthenticationLifetime(saml.getSp().getMaxAuthAge());

        cfg.setSignatureAlgorithms(saml.getSp().getSigningMethods());
        cfg.setSignatureReferenceDigestMethods(saml.getSp().getDigestMethods());

        if (saml.getSp().getEntityId() != null) {
            cfg.setServiceProviderEntityId(saml.getSp().getEntityId());
        } else {
            // Without an explicit entity ID, the base URL serves as the service provider entity
            // ID.
            cfg.setServiceProviderEntityId(baseUrl().getUrl());  // default
        }
        
        // add signing for logout requests
        cfg.setSpLogoutRequestSigned(saml.getSp().isLogoutRequestSigned());
        
        cfg.setWantsAssertionsSigned(saml.getSp().isWantsAssertionsSigned());
        cfg.setWantsResponsesSigned(saml.getSp().isWantsResponsesSigned());
        cfg.setAuthnRequestSigned(saml.getSp().isAuthnRequestSigned());
        cfg.setSignMetadata(saml.getSp().isSignMetadata());
        
        cfg.setSupportedProtocols(saml.getSp().getSupportedProtocols());

        cfg.setHttpClient(saml.getSp().getHttpClient());

        cfg.setMappedAttributes(saml.getSp().getMappedAttributesNameMap());

        // The custom client also receives the whole SAML section, not only the built
        // configuration.
        final SAML2Client c = new CustomSAML2Client(cfg, saml);
        setBaseClientConfig(c, saml);
        // The profile creator gets the SAML configuration, the client and this configuration
        // object.
        c.setProfileCreator(new SamlProfileCreator(cfg, c, this));

        samlClients.add(new OrderedClient<IndirectClient>(saml.getOrder(), c));
        return samlClients;
    }

    // sets the display properties and the name of a client
    private void setBaseClientConfig(BaseClient client, BaseSecurity config) {

        client.setCustomProperties(new HashMap<>());
        if (config.getText() != null) {
            client.getCustomProperties().put("text", config.getText());
        }

        if (config.getImage() != null) {
            client.getCustomProperties().put("image", config.getImage());
        }

        // The authorizer name becomes the client name and therefore its key in the enabled-client
        // maps.
        client.setName(config.getAuthorizerName());
    }

    /**
     * Sorts clients into the inherited enabled maps by whether their class is an IndirectClient.
     * Because the list is sorted, a later client with the same name replaces an earlier one.
     */
    private void addClients(List<OrderedClient<? extends Client>> clients) {
        if (clients == null) {
            return;
        }

        for (OrderedClient<? extends Client> c : clients) {
            if (IndirectClient.class.isAssignableFrom(c.getClient().getClass())) {
                enabledIndirectClients.put(c.getClient().getName(), c.getClient());
            } else {
                enabledDirectClients.put(c.getClient().getName(), c.getClient());
            }
        }
    }

    /**
     * Meaningful only after config() has run; before that it is false.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Null until config() runs, and it stays null when security is disabled.
     */
    public String getIndirectStartClientName() {
        return indirectStartClientName;
    }

    /**
     * Null until config() runs; it is an empty string when no direct client is enabled.
     */
    public String getDirectClientNames() {
        return directClientNames;
    }

}
