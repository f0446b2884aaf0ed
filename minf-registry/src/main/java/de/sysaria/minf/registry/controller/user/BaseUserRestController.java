/*
 * Base for controllers that work on stored user records, giving them the user repository and an
 * access check to call before reading or changing a user.
 */
package de.sysaria.minf.registry.controller.user;

import de.sysaria.minf.auth.spring.mvc.model.AuthPojo;
import de.sysaria.minf.core.rest.controller.BaseRestController;
import de.sysaria.minf.core.rest.exception.ApiInsufficientPermissionsException;
import de.sysaria.minf.core.rest.exception.ApiItemNotFoundException;
import de.sysaria.minf.registry.model.PersistedUser;
import de.sysaria.minf.registry.repository.UserRepository;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseUserRestController extends BaseRestController {

	@Autowired
	protected UserRepository userRepo;

	public BaseUserRestController(String basePath) {
		super(basePath);
	}

	/**
	 * Users reach their own record; administrators (level 100 and above) reach every record.
	 */
	protected PersistedUser checkCanAccessUser(AuthPojo authPojo, String userUniqueId)
			throws ApiInsufficientPermissionsException, ApiItemNotFoundException {
		// For example, a caller with user id "a" at level 10 asking for "b" is refused, while a
		// caller at level 100 is let through.
		if (!userUniqueId.equals(authPojo.getUserId()) && authPojo.getLevel() < 100) {
			throw new ApiInsufficientPermissionsException();
		}
		// The permission check runs first, so a refused caller gets insufficient permissions even
		// for an id that does not exist.
		return userRepo.findById(userUniqueId).orElseThrow(() -> new ApiItemNotFoundException("user", userUniqueId));
	}
}
