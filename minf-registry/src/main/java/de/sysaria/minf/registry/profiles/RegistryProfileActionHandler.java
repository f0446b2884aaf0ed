package de.sysaria.minf.registry.profiles;

import de.sysaria.minf.auth.ProfileActionHandler;
import de.sysaria.minf.auth.profile.AuthProfile;
import de.sysaria.minf.registry.model.PersistedUser;
import de.sysaria.minf.registry.model.UserGroup;
import de.sysaria.minf.registry.repository.UserGroupRepository;
import de.sysaria.minf.registry.repository.UserRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stores the signed-in user as PersistedUser (id = user id of the sign-in) and links group
 * assignments made for its username before it first signed in.
 */
public class RegistryProfileActionHandler implements ProfileActionHandler {

	private static final Logger log = LoggerFactory.getLogger(RegistryProfileActionHandler.class);

	@Autowired
	private UserRepository userRepo;

	@Autowired
	private UserGroupRepository userGroupRepo;

	/**
	 * Values the sign-in delivers replace the stored ones; an email from the sign-in is protected
	 * from edits on the profile.
	 */
	@Override
	public void handleLogin(AuthProfile p) {
		if (p == null) {
			return;
		}
		PersistedUser user = userRepo.findById(p.getId()).orElseGet(PersistedUser::new);
		user.setUniqueId(p.getId());
		user.setUsername(p.getUsername());
		if (p.getFirstName() != null) {
			user.setFirstName(p.getFirstName());
		}
		if (p.getFamilyName() != null) {
			user.setLastName(p.getFamilyName());
		}
		if (p.getEmail() != null) {
			user.setEmail(p.getEmail());
			user.setEmailProtected(true);
		}
		userRepo.save(user);

		for (UserGroup ug : userGroupRepo.findUnassignedByUsername(user.getUsername())) {
			ug.getUserGroupAssignments().stream().filter(uga -> user.getUsername().equals(uga.getUsername()))
					.forEach(uga -> uga.setUserUniqueId(user.getUniqueId()));
			userGroupRepo.save(ug);
		}
	}

	@Override
	public void handleLogout(AuthProfile p) {
		log.debug("User has logged out: {}", p == null ? null : p.getUsername());
	}
}
