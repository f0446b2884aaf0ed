/*
 * Builds the pac4j security setup from the parsed authentication settings held by the base class.
 * Each client bean method turns one part of the settings into clients: the form login client,
 * OpenID Connect, OAuth for GitHub, SAML, and three token-based direct clients that exist only
 * when the REST setting is enabled. Spring injects all of these beans into config, which merges
 * and sorts them, records them by name in the base class maps and creates the pac4j Config with a
 * profile manager that reports to the optional ProfileActionHandler. config also decides whether
 * security is enabled and which indirect client login starts with, so the enabled flag, the start
 * client name and the direct client names are filled only once config has run.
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
import org.pac4j.core.context.WebContext;
import org.pac4j.core.context.session.SessionStore;
import org.pac4j.core.profile.ProfileManager;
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

/**
 * Primary security configuration bean, defines all {@link Client} instances.
 * Parsing of security authentication properties, setting up client instances
 * accordingly including profile creators, and creating
 * {@link Config} instance.
 * 
 */
@Configuration
@ComponentScan
public class SecurityConfig extends BaseSecurityConfig {

    private static final Logger log = LoggerFactory
            .getLogger(SecurityConfig.class);

    // data from the parsed config
    private boolean enabled;
    /**
     * Name of the indirect client that login starts with: the only external client when no
     * selection is needed, otherwise the local form client. It stays null when security is
     * disabled.
     */
    private String indirectStartClientName;
    /**
     * Comma-separated names of all enabled direct clients, for example all three REST client names
     * joined with commas.
     */
    private String directClientNames;

    @Bean
    public AuthInfoHelper authInfoHelper() {
        return new AuthInfoHelper();
    }

    @Bean
    public CallbackController callbackController() {
        // this controller processes the login callbacks of the clients
        final CallbackController callbackController = new CallbackController();
        // Login callbacks that have no stored target URL fall back to the application's base URL.
        callbackController.setDefaultUrl(baseUrl().getUrl());
        return callbackController;
    }

    @Bean
    public JwtGenerator jwtGenerator() {
        // Exposes the base class's JWT generator as a bean so it can be injected elsewhere.
        return super.getJwtGenerator();
    }

    @Bean
    public SAMLMetadataHelper metadataHelper() {
        return new SAMLMetadataHelper();
    }

    /**
     * Spring fills indirectClients with every bean of type List<OrderedClient<IndirectClient>>,
     * which are the form, OpenID, OAuth and SAML lists. It fills directClients with every
     * Optional<DirectClient> bean, including the empty ones. Besides returning the Config, the
     * method fills the base class client maps and sets enabled, indirectStartClientName and
     * directClientNames.
     */
    @Bean
    public Config config(Optional<ProfileActionHandler> profileActionHandler,
            List<List<OrderedClient<IndirectClient>>> indirectClients,
            List<Optional<DirectClient>> directClients)
            throws URISyntaxException {

        List<OrderedClient<? extends Client>> clients = new ArrayList<>();
        // Flattens the per-source lists into one list; a source with nothing enabled contributes
        // an empty list.
        clients.addAll(indirectClients.stream().flatMap(c -> c.stream())
                .toList());
        // Empty optionals from disabled REST clients are dropped, and the present ones are wrapped
        // with the largest int value as their order.
        clients.addAll(directClients.stream().filter(d -> d.isPresent())
                .map(d -> new OrderedClient<DirectClient>(Integer.MAX_VALUE,
                        d.get()))
                .toList());
        // The sorted order decides both the order in which clients are added to the name maps and
        // the order in which pac4j's Clients receives them.
        Collections.sort(clients);
        addClients(clients);

        // All clients share one callback URL, the base URL plus "/callback", and pac4j tells them
        // apart by client name.
        final Config config = new Config(new Clients(
                baseUrl().getAbsoluteUrl("/callback"), clients.stream()
                        .map(OrderedClient::getClient)
                        .collect(Collectors.toList())));
        // The factory runs for each profile manager pac4j creates and gives every one the same
        // handler, or null when there is no ProfileActionHandler bean.
        config.setProfileManagerFactory((context, sessionStore) -> {
            return new CustomProfileManager(context, sessionStore,
                    profileActionHandler.orElse(null));
        });

        directClientNames = String.join(",", getEnabledDirectClients().keySet());

        // getFormClients always registers its form client, even with local login off, so a count
        // of one means no external indirect client is enabled.
        if (!getLocal().isEnabled()
                && getEnabledIndirectClients().size() == 1) {
            log.warn("No indirect clients configured: security is DISABLED");
            this.enabled = false;

        } else {

            // Example: with the form client and one OpenID client enabled the size is two, the
            // filter drops the FormClient, and the OpenID client's name becomes the start client.
            if (!getLocal().isEnabled()
                    && getEnabledIndirectClients().size() <= 2) { // +1 for
                                                                  // the form
                                                                  // client
                // if just one indirect client and local login is disabled, then
                // just redirect to this client, no selection required
                this.indirectStartClientName = getEnabledIndirectClients()
                        .values().stream().filter(c -> !FormClient.class
                                .isAssignableFrom(c.getClass()))
                        .map(c -> c.getName()).findFirst().get();
            } else {
                // otherwise start with the local form client
                this.indirectStartClientName = getLocal().getAuthorizerName();
            }

            this.enabled = true;
            log.debug(
                    "Initialized security: \ndirectClients: {}\nindirectStartClient: {}",
                    directClients, indirectStartClientName);
        }

        return config;
    }

    /**
     * Definitions of clients
     * 
     */

    @Bean
    public Optional<DirectClient> directBearerAuthClient() {
        // All three direct clients follow the same pattern. When REST is disabled each returns an
        // empty Optional, which config filters out, so no bean is null.
        if (!rest.isEnabled()) {
            return Optional.empty();
        }
        // Reads the token from a bearer Authorization header and validates it with the base
        // class's JWT authenticator. JwtProfileCreator then turns the token into a profile.
        DirectBearerAuthClient directBearerAuthClient = new DirectBearerAuthClient(
                super.getJwtAuthenticator());
        directBearerAuthClient.setName("directBearerAuthClient");
        directBearerAuthClient.setProfileCreator(new JwtProfileCreator());
        return Optional.of(directBearerAuthClient);
    }

    @Bean
    public Optional<DirectClient> headerClient() {
        if (!rest.isEnabled()) {
            return Optional.empty();
        }
        // Takes the token from a header named "token" instead of the Authorization header.
        HeaderClient headerClient = new HeaderClient("token",
                super.getJwtAuthenticator());
        headerClient.setName("headerClient");
        headerClient.setProfileCreator(new JwtProfileCreator());
        return Optional.of(headerClient);
    }

    @Bean
    public Optional<DirectClient> parameterClient() {
        if (!rest.isEnabled()) {
            return Optional.empty();
        }
        // Takes the token from a request parameter named "token".
        ParameterClient parameterClient = new ParameterClient(
                "token", super.getJwtAuthenticator());
        parameterClient.setName("parameterClient");
        parameterClient.setProfileCreator(new JwtProfileCreator());
        // only support GET
        parameterClient.setSupportGetRequest(true);
        parameterClient.setSupportPostRequest(false);
        return Optional.of(parameterClient);
    }

    /**
     * Always returns exactly one FormClient, even when local login is disabled; in that case only
     * the user list is left unset. The client's order comes from the local settings.
     */
    @Bean
    public List<OrderedClient<IndirectClient>> getFormClients()
            throws URISyntaxException {
        List<OrderedClient<IndirectClient>> localClients = new ArrayList<>();
        // Local form login

        LocalUsernamePasswordAuthenticator localAuthenticator = new LocalUsernamePasswordAuthenticator();
        // Stored password hashes are checked as BCrypt hashes.
        localAuthenticator.setEncoder(new BCryptPasswordEncoder());

        if (local.isEnabled()) {
            localAuthenticator.setLocalUserConfigurations(local.getUsers());
        }

        // The login form is served at the base URL plus "/login".
        FormClient c = new FormClient(baseUrl().getAbsoluteUrl("/login"), localAuthenticator);
        setBaseClientConfig(c, local);
        c.setProfileCreator(new LocalProfileCreator(c, this));
        localClients.add(new OrderedClient<IndirectClient>(local.getOrder(), c));

        return localClients;
    }

    @Bean
    public List<OrderedClient<IndirectClient>> getOpenIDClients() {
        // OpenID clients
        List<OrderedClient<IndirectClient>> openidClients = new ArrayList<>();
        // A missing or empty OpenID section yields an empty list rather than null, so config can
        // still flatten it.
        if (openid == null || openid.length == 0) {
            return openidClients;
        }

        // Each enabled entry becomes its own OidcClient named by its authorizer name, and disabled
        // entries are skipped.
        for (OpenIDSecurity openidsec : openid) {
            if (!openidsec.isEnabled()) {
                continue;
            }
            OidcConfiguration config = new OidcConfiguration();
            config.setClientId(openidsec.getClientId());
            config.setSecret(openidsec.getSecret());
            config.setDiscoveryURI(openidsec.getDiscoveryURI());
            config.setResponseType(openidsec.getResponseType());
            config.setResponseMode(openidsec.getResponseMode());
            config.setScope(openidsec.getScope());
            config.setUseNonce(openidsec.isUseNonce());
            // The configured method name string is wrapped as a Nimbus ClientAuthenticationMethod
            // value.
            config.setClientAuthenticationMethod(new ClientAuthenticationMethod(
                    openidsec.getClientAuthenticationMethod()));
            config.setMaxClockSkew(openidsec.getMaxClockSkew());
            config.setExpireSessionWithToken(
                    openidsec.isExpireSessionWithToken());
            config.setTokenExpirationAdvance(
                    openidsec.getTokenExpirationAdvance());
            config.setAllowUnsignedIdTokens(
                    openidsec.isAllowUnsignedIdTokens());

            OidcClient c = new OidcClient(config);
            setBaseClientConfig(c, openidsec);

            ExtendedOidcProfileCreator profileCreator = new ExtendedOidcProfileCreator(
                    config, c);
            c.setProfileCreator(profileCreator);
            openidClients.add(
                    new OrderedClient<IndirectClient>(openidsec.getOrder(), c));
        }
        return openidClients;
    }

    @Bean
    public List<OrderedClient<IndirectClient>> getOauthClients() {
        // OAuth clients
        List<OrderedClient<IndirectClient>> oauthClients = new ArrayList<>();

        if (oauth == null || oauth.length == 0) {
            return oauthClients;
        }

        // Only the API name "github", compared case-sensitively, produces a client. A missing,
        // blank or other name logs a warning and skips that entry, and the remaining entries are
        // still processed.
        for (OAuthSecurity oauthsec : oauth) {
            if (!oauthsec.isEnabled()) {
                continue;
            }

            OAuth20Configuration config = new OAuth20Configuration();

            if (oauthsec.getApi() == null || oauthsec.getApi().isBlank()) {
                log.warn("No OAuth API specified, security client not configured",
                        oauthsec.getApi());
                continue;
            } else if (oauthsec.getApi().equals("github")) {
                config.setApi(GitHubApi.instance());
                config.setProfileDefinition(new GitHubProfileDefinition());
            } else {
                log.warn("Unknown OAuth API: {}, security client not configured",
                        oauthsec.getApi());
                continue;
            }
            config.setScope(oauthsec.getScope());
            // The configured client ID is used as the OAuth key.
            config.setKey(oauthsec.getClientId());
            config.setSecret(oauthsec.getSecret());

            OAuth20Client c = new OAuth20Client();
            setBaseClientConfig(c, oauthsec);

            c.setConfiguration(config);
            c.setProfileCreator(new ExtendedOAuthProfileCreator(config, c));
            oauthClients.add(new OrderedClient<IndirectClient>(
                    oauthsec.getOrder(), c));
        }

        return oauthClients;
    }

    @Bean
    public List<OrderedClient<IndirectClient>> getSamlClient()
            throws URISyntaxException {
        // SAML2

        List<OrderedClient<IndirectClient>> samlClients = new ArrayList<>();
        // Produces at most one SAML client, or an empty list when SAML is disabled.
        if (!saml.isEnabled()) {
            return samlClients;
        }

        final SAML2Configuration cfg = new SAML2Configuration();

        // main configuration
        cfg.setKeyStoreAlias(saml.getKeystore().getAlias());
        cfg.setKeystorePath(saml.getKeystore().getPath());
        cfg.setPrivateKeyPassword(saml.getKeystore().getAliaspass());
        cfg.setKeystorePassword(saml.getKeystore().getPass());

        // IDP configuration
        cfg.setIdentityProviderMetadataPath(saml.getMetadata().getUrl());

        // SP configuration
        if (saml.getSp().getMetadataResource() != null) {
            // A configured SP metadata path that does not exist on disk is left out of the
            // configuration. The warning carries a FileNotFoundException, which SLF4J logs with
            // its stack trace.
            if (!Files.exists(
                    Paths.get(saml.getSp().getMetadataResource()))) {
                log.warn("Configured SP metadata resource does not exist",
                        new FileNotFoundException(
                                saml.getSp().getMetadataResource()));
            } else {
                cfg.setServiceProviderMetadataPath(
                        saml.getSp().getMetadataResource());
            }
        } else {
            log.info(
                    "SP metadata resource is not configured (auth.saml.sp.metadataResource); metadata will be generated and served in-memory");
        }
        cfg.setMaximumAuthenticationLifetime(saml.getSp().getMaxAuthAge());
        cfg.setSignatureAlgorithms(saml.getSp().getSigningMethods());
        cfg.setSignatureReferenceDigestMethods(
                saml.getSp().getDigestMethods());

        // entity ID from configuration, defaulting to the base URL
        if (saml.getSp().getEntityId() != null) {
            cfg.setServiceProviderEntityId(saml.getSp().getEntityId());
        } else {
            cfg.setServiceProviderEntityId(baseUrl().getUrl());
        }

        cfg.setSpLogoutRequestSigned(saml.getSp().isLogoutRequestSigned());
        cfg.setWantsAssertionsSigned(saml.getSp().isWantsAssertionsSigned());
        cfg.setWantsResponsesSigned(saml.getSp().isWantsResponsesSigned());
        cfg.setAuthnRequestSigned(saml.getSp().isAuthnRequestSigned());
        cfg.setSignMetadata(saml.getSp().isSignMetadata());
        cfg.setSupportedProtocols(saml.getSp().getSupportedProtocols());

        cfg.setHttpClient(saml.getSp().getHttpClient());

        cfg.setMappedAttributes(saml.getSp().getMappedAttributesNameMap());

        // The client is a CustomSAML2Client, which also receives the raw SAML settings.
        final SAML2Client c = new CustomSAML2Client(cfg, saml);
        setBaseClientConfig(c, saml);
        c.setProfileCreator(new SamlProfileCreator(cfg, c, this));
        samlClients.add(new OrderedClient<IndirectClient>(saml.getOrder(), c));

        return samlClients;
    }

    /**
     * Replaces any existing custom properties with a fresh map that holds only the optional "text"
     * and "image" values. It then names the client after its authorizer name, which is the key
     * used by addClients and by the start client selection.
     */
    private void setBaseClientConfig(BaseClient client, BaseSecurity config) {
        // add base configuration
        client.setCustomProperties(new HashMap<>());
        if (config.getText() != null) {
            client.getCustomProperties().put("text", config.getText());
        }
        if (config.getImage() != null) {
            client.getCustomProperties().put("image", config.getImage());
        }
        client.setName(config.getAuthorizerName());

    }

    /**
     * Names are map keys, so a later client with a duplicate name replaces the earlier one.
     * Anything that is not an IndirectClient is treated as a DirectClient.
     */
    private void addClients(List<OrderedClient<? extends Client>> clients) {
        if (clients == null) {
            return;
        }
        // config passes the clients in sorted order, so when two share a name the one sorted later
        // remains.
        for (OrderedClient<? extends Client> c : clients) {
            if (IndirectClient.class
                    .isAssignableFrom(c.getClient().getClass())) {
                enabledIndirectClients.put(c.getClient().getName(),
                        c.getClient());
            } else {
                enabledDirectClients.put(c.getClient().getName(),
                        c.getClient());
            }
        }
    }

    /**
     * Returns false until config has run, and stays false when local login is off and no external
     * indirect client is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public String getIndirectStartClientName() {
        return indirectStartClientName;
    }

    public String getDirectClientNames() {
        return directClientNames;
    }

}
