/*
 * Exposes REST endpoints under /api/v1/tokens/{userUID} to list, read, update, delete and create a
 * user's access tokens. Every endpoint first resolves the path user through checkCanAccessUser
 * with the caller's auth info, and token lookups always include that user's unique id. Creation
 * signs a JWT from the current pac4j profile's claims and stores it as the token's unique id.
 * Every other endpoint sets the unique id to null before building its response, so the JWT string
 * is only returned by the creating POST. Updates change only name and expiry, through fillToken.
 */
package de.sysaria.minf.registry.controller.user;

import de.sysaria.minf.auth.profile.AuthProfile;
import de.sysaria.minf.auth.spring.mvc.model.AuthPojo;
import de.sysaria.minf.core.rest.exception.ApiInsufficientPermissionsException;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.core.rest.exception.ApiRuntimeException;
import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestItemsResponse;
import de.sysaria.minf.core.rest.model.RestResponse;
import de.sysaria.minf.registry.model.PersistedUser;
import de.sysaria.minf.registry.model.RegistryAccessToken;
import de.sysaria.minf.registry.repository.AccessTokenRepository;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.pac4j.core.profile.ProfileManager;
import org.pac4j.core.profile.UserProfile;
import org.pac4j.jwt.profile.JwtGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Access Token", description = "API methods for user access tokens")
@RestController
@RequestMapping("/api/v1/tokens/{userUID}")
public class AccessTokenController extends BaseUserRestController {

	private static final Logger log = LoggerFactory.getLogger(AccessTokenController.class);

	@Autowired
	private ProfileManager profileManager;

	@Autowired
	private JwtGenerator jwtGenerator;

	private static final String ITEM_TYPE = "accessToken";

	@Autowired
	private AccessTokenRepository accessTokenRepo;

	public AccessTokenController() {
		super("/api/v1/tokens");
	}

	@GetMapping
	public RestItemsResponse getUserAccessTokens(@PathVariable("userUID") String userUID, HttpServletRequest request,
			Locale locale) throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
		AuthPojo authPojo = authInfoHelper.getAuth();
		// The access check comes before the query, so findByUserId only ever sees the resolved
		// user's unique id.
		PersistedUser user = checkCanAccessUser(authPojo, userUID);
		RestItemsResponse resp = new RestItemsResponse();
		List<RegistryAccessToken> tokens = accessTokenRepo.findByUserId(user.getUniqueId());
		// The unique id holds the signed JWT, so it is blanked on every listed token before the
		// items are rendered.
		tokens.stream().forEach(t -> t.setUniqueId(null));
		resp.setSize(tokens.size());
		resp.setItems(getItems(tokens));
		resp.setLinks(getLinks(request.getRequestURL().toString()));
		return resp;
	}

	@GetMapping("/{tokenUID}")
	public RestItemResponse getUserAccessToken(@PathVariable("userUID") String userUID,
			@PathVariable("tokenUID") String tokenUID, HttpServletRequest request, Locale locale)
			throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
		RegistryAccessToken t = getToken(userUID, tokenUID);
		// The JWT is hidden here as well; only the creating POST returns it.
		t.setUniqueId(null);
		return getItemResponse(t, request, RestResponse.ApiActions.GET);
	}

	@DeleteMapping("/{tokenUID}")
	public RestItemResponse deleteUserAccessToken(@PathVariable("userUID") String userUID,
			@PathVariable("tokenUID") String tokenUID, HttpServletRequest request, Locale locale)
			throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
		RegistryAccessToken token = getToken(userUID, tokenUID);
		// Deletes by the stored id. The already loaded object is then still used to echo the
		// removed token back.
		accessTokenRepo.deleteById(token.getId());
		token.setUniqueId(null);
		return getItemResponse(token, request, RestResponse.ApiActions.DELETED);
	}

	@PostMapping("/{tokenUID}")
	public RestItemResponse updateUserAccessToken(@PathVariable("userUID") String userUID,
			@PathVariable("tokenUID") String tokenUID, @RequestBody RegistryAccessToken updatedToken,
			HttpServletRequest request, Locale locale) throws ApiInsufficientPermissionsException,
			ApiItemNotFoundException {
		RegistryAccessToken token = getToken(userUID, tokenUID);
		// Only name and expiry come from the body; owner, id and creation time stay as loaded.
		fillToken(token, updatedToken);
		accessTokenRepo.save(token);
		token.setUniqueId(null);
		return getItemResponse(token, request, RestResponse.ApiActions.UPDATED);
	}

	@PostMapping()
	public RestItemResponse saveNewUserAccessToken(@PathVariable("userUID") String userUID,
			@RequestBody(required = false) RegistryAccessToken newToken, HttpServletRequest request, Locale locale)
			throws ApiRuntimeException {
		AuthPojo authPojo = authInfoHelper.getAuth();
		PersistedUser user = checkCanAccessUser(authPojo, userUID);
		RegistryAccessToken token = new RegistryAccessToken();
		// The body is optional. With no body, fillToken does nothing and name and expiry stay
		// unset.
		fillToken(token, newToken);
		// The owner always comes from the path user, because fillToken never touches the user id.
		token.setUserId(user.getUniqueId());
		Optional<UserProfile> profile = profileManager.getProfile();
		if (profile.isPresent()) {
			// The claims come from the caller's current profile, which must be an AuthProfile for
			// the cast to succeed. Unlike the other endpoints, the unique id is left set here, so
			// the caller receives the token string in this response.
			token.setUniqueId(jwtGenerator.generate(AuthProfile.class.cast(profile.get()).getClaims()));
			token.setCreationInstant(Instant.now());
			accessTokenRepo.save(token);
			return getItemResponse(token, request, RestResponse.ApiActions.CREATED);
		} else {
			// Without a profile in the request, nothing is saved.
			throw new ApiRuntimeException("Failed to generate JWT token");
		}
	}

	/* Helpers */

	private RegistryAccessToken getToken(String userUID, String tokenUID)
			throws ApiItemNotFoundException, ApiInsufficientPermissionsException {
		AuthPojo authPojo = authInfoHelper.getAuth();
		PersistedUser user = checkCanAccessUser(authPojo, userUID);
		// Matching on both the token id and the user's unique id means another user's token is
		// reported as not found rather than returned.
		RegistryAccessToken token = accessTokenRepo.findByIdAndUserId(tokenUID, user.getUniqueId());
		if (token == null) {
			throw new ApiItemNotFoundException("accessToken", tokenUID);
		}
		return token;
	}

	/**
	 * Copies the two user-editable fields, passing the body's values through as they are. A null
	 * source leaves the target unchanged.
	 */
	private void fillToken(RegistryAccessToken saveToken, RegistryAccessToken updateToken) {
		if (updateToken != null) {
			saveToken.setExpires(updateToken.getExpires());
			saveToken.setName(updateToken.getName());
		}
	}

}
