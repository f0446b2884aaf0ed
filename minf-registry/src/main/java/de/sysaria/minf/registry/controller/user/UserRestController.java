/*
 * Serves user records under /api/v1/users: listing users, reading one user, and updating one's own
 * name and email. Callers with an auth level of 100 or more get every user as a list; lower levels
 * get only their own record as a single item. Each user is turned into JSON by getItem. If that
 * JSON holds an accessTokens array, every token entry gets a _links text that getTokenLink builds
 * from the current request URL, pointing to the token's address under the tokens API.
 */
package de.sysaria.minf.registry.controller.user;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import de.sysaria.minf.auth.spring.mvc.model.AuthPojo;
import de.sysaria.minf.core.rest.exception.ApiInsufficientPermissionsException;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.core.rest.model.RestItemResponse;
import de.sysaria.minf.core.rest.model.RestItemsResponse;
import de.sysaria.minf.core.rest.model.RestResponse;
import de.sysaria.minf.registry.model.PersistedUser;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "Users", description = "API methods on users")
@RestController
@RequestMapping(value = "/api/v1/users")
public class UserRestController extends BaseUserRestController {

	private static final String ITEM_TYPE = "user";

	public UserRestController() {
		super("/api/v1/users");
	}

	@GetMapping
	public RestResponse getUsers(HttpServletRequest request, Locale locale)
			throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
		AuthPojo authPojo = authInfoHelper.getAuth();
		// Level 100 is the cut-off: a caller with level 99 takes the single-user branch, while one
		// with level 100 gets the full list.
		if (authPojo.getLevel() < 100) {
			// non-admin user
			Optional<PersistedUser> authUser = userRepo.findById(authPojo.getUserId());
			if (authUser.isPresent()) {
				return getUserByUniqueId(authUser.get().getUniqueId(), request, locale);
			} else {
				throw new ApiItemNotFoundException("user", authPojo.getUserId());
			}
		} else {
			return getAllUsers(request, locale);
		}
	}

	@GetMapping("/{userUniqueId}")
	public RestItemResponse getUserByUniqueId(@PathVariable("userUniqueId") String userUniqueId,
			HttpServletRequest request, Locale locale) throws ApiInsufficientPermissionsException,
			ApiItemNotFoundException {
		RestItemResponse itemResponse = new RestItemResponse();
		AuthPojo authPojo = authInfoHelper.getAuth();
		// checkCanAccessUser both checks access and returns the user entity that is rendered.
		itemResponse.setItem(getUserItem(checkCanAccessUser(authPojo, userUniqueId), request.getRequestURL().toString(),
				false));
		itemResponse.setLinks(getLinks(request.getRequestURL().toString()));
		return itemResponse;
	}

	@PostMapping("/{userUniqueId}")
	public RestItemResponse saveUser(@PathVariable("userUniqueId") String userUniqueId,
			@RequestBody PersistedUser data, HttpServletRequest request, Locale locale)
			throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
		// checks also if logged in user id matches userUniqueId
		AuthPojo authPojo = authInfoHelper.getAuth();
		// but only allow to update name and email
		if (!authPojo.getUserId().equals(userUniqueId)) {
			throw new ApiInsufficientPermissionsException();
		}
		// If no user has this id, nothing is saved and no action is set, yet the response below is
		// still built.
		Optional<PersistedUser> user = userRepo.findById(userUniqueId);
		RestItemResponse itemResponse = new RestItemResponse();
		if (user.isPresent()) {
			// email is only updated if it is not protected
			if (!user.get().isEmailProtected()) {
				user.get().setEmail(data.getEmail());
			}
			user.get().setFirstName(data.getFirstName());
			user.get().setLastName(data.getLastName());
			itemResponse.setAction(RestResponse.ApiActions.UPDATED);
			userRepo.save(user.get());
		}
		// For the response, the user is loaded again through checkCanAccessUser, so it passes the
		// same access check as a plain GET.
		itemResponse.setItem(getUserItem(checkCanAccessUser(authPojo, userUniqueId), request.getRequestURL().toString(),
				false));
		itemResponse.setLinks(getLinks(request.getRequestURL().toString()));
		return itemResponse;
	}

	/*
	 * Helpers
	 */

	private RestItemsResponse getAllUsers(HttpServletRequest request, Locale locale) {
		RestItemsResponse response = new RestItemsResponse();
		// Copies findAll's result into a List so that its size can be reported and the list handed
		// to getUserItems.
		List<PersistedUser> users = userRepo.findAll().stream()
				.collect(Collectors.toList());
		response.setSize(users.size());
		response.setLinks(getLinks(request.getRequestURL().toString()));
		response.setItems(getUserItems(users, request.getRequestURL().toString()));
		return response;
	}

	private ArrayNode getUserItems(List<PersistedUser> users, String requestUrl) {
		// An empty user list yields an empty JSON array rather than null.
		ArrayNode array = jsonMapper.createArrayNode();
		if (!users.isEmpty()) {
			for (PersistedUser user : users) {
				array.add(getUserItem(user, requestUrl, true));
			}
		}
		return array;
	}

	/**
	 * Token entries are edited in place inside the JSON tree from getItem, so each entry must be
	 * an object with an id field.
	 */
	private JsonNode getUserItem(PersistedUser user, String requestUrl, boolean suffixUniqueId) {
		JsonNode u = getItem(user);
		if (u.has("accessTokens") == true) {
			for (JsonNode t : (ArrayNode) u.path("accessTokens")) {
				ObjectNode objT = (ObjectNode) t;
				objT.set("_links", getTokenLink(requestUrl, user.getUniqueId(), objT.get("id").textValue()));
			}
		}
		return u;
	}

	/**
	 * Strips the first /users segment and everything after it from the request URL, then appends
	 * /tokens/{user} and, if given, /{token}. For example, a request URL ending in
	 * /api/v1/users/u1 with token t1 gives one ending in /api/v1/tokens/u1/t1.
	 */
	private TextNode getTokenLink(String requestUrl, String userUniqueId, String tokenUniqueId) {
		StringBuilder tokenLinkBuilder = new StringBuilder();
		// the tokens of a user are served under /api/v1/tokens/{user}/{token}
		tokenLinkBuilder.append(requestUrl.replaceAll("/users(/.*)?$", "")).append("/").append("tokens").append("/").append(userUniqueId);
		// A token entry whose id is not a JSON string arrives here as null, and the link then
		// stops at the user's token list.
		if (tokenUniqueId != null) {
			tokenLinkBuilder.append("/").append(tokenUniqueId);
		}
		return new TextNode(tokenLinkBuilder.toString());
	}

}
