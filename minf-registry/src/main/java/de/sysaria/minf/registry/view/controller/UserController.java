/*
 * Renders the signed-in user's profile, tokens and groups pages under /user, and redirects a bare
 * /user to the profile page. Each page handler reads the current auth through the inherited
 * authInfoHelper. It redirects to /startLogin when there is no user id, and throws
 * ApiItemNotFoundException when no stored user has that id. Only the profile and tokens pages put
 * the loaded user into the model.
 */
package de.sysaria.minf.registry.view.controller;

import de.sysaria.minf.auth.spring.mvc.model.AuthPojo;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.core.rest.exception.ApiUnauthorizedException;
import de.sysaria.minf.registry.model.PersistedUser;
import de.sysaria.minf.registry.repository.UserRepository;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/user")
public class UserController extends BaseViewController {

	@Autowired
	private UserRepository userRepo;

	public UserController() {
		super("user");
	}

	
	@GetMapping
	public String redirectHome(HttpServletResponse response) throws IOException {
		response.sendRedirect("/user/profile");
		// The redirect has already been written to the response, so the handler returns no view
		// name.
		return null;
	}

	@GetMapping("/profile")
	public String showProfile(Model model, HttpServletResponse response)
			throws ApiUnauthorizedException, ApiItemNotFoundException, IOException {

		AuthPojo authPojo = authInfoHelper.getAuth();
		// A null user id means no one is signed in, so the handler stops here before any
		// repository lookup.
		if (authPojo.getUserId() == null) {
			response.sendRedirect("/startLogin");
			return null;
		}
		Optional<PersistedUser> user = userRepo.findById(authPojo.getUserId());
		if (!user.isPresent()) {
			// The exception carries the missing id and the label "user" instead of rendering a
			// page without a user.
			throw new ApiItemNotFoundException(authPojo.getUserId(), "user");
		}
		model.addAttribute("user", user.get());
		return "user/profile";
	}

	@GetMapping("/tokens")
	public String showTokens(Model model, HttpServletResponse response)
			throws ApiUnauthorizedException, ApiItemNotFoundException, IOException {
		AuthPojo authPojo = authInfoHelper.getAuth();
		if (authPojo.getUserId() == null) {
			response.sendRedirect("/startLogin");
			return null;
		}
		Optional<PersistedUser> user = userRepo.findById(authPojo.getUserId());
		if (!user.isPresent()) {
			throw new ApiItemNotFoundException(authPojo.getUserId(), "user");
		}
		model.addAttribute("user", user.get());
		return "user/tokens";
	}

	@GetMapping("/groups")
	public String showUserGroups(Model model, HttpServletResponse response)
			throws ApiUnauthorizedException, ApiItemNotFoundException, IOException {

		AuthPojo authPojo = authInfoHelper.getAuth();
		if (authPojo.getUserId() == null) {
			response.sendRedirect("/startLogin");
			return null;
		}
		Optional<PersistedUser> user = userRepo.findById(authPojo.getUserId());
		if (!user.isPresent()) {
			throw new ApiItemNotFoundException(authPojo.getUserId(), "user");
		}
		// The lookup here only checks that the user exists; nothing is added to the model.
		return "user/groups";
	}
}
