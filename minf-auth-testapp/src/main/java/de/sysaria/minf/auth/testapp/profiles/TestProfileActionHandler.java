package de.sysaria.minf.auth.testapp.profiles;

import de.sysaria.minf.auth.ProfileActionHandler;
import de.sysaria.minf.auth.profile.AuthProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test implementation of the profile action handler that is responsible for
 * handling login/logout.
 * 
 * 
 */
public class TestProfileActionHandler implements ProfileActionHandler
{
	/**
	 * logger instance
	 */
	private static final Logger log = LoggerFactory.getLogger(TestProfileActionHandler.class);

	/**
	 * This only logs. It has no effect on the login itself.
	 */
	@Override
	public void handleLogin(AuthProfile authProfile)
	{
		// The profile must not be null, because getUsername is called on it directly.
		log.debug("User has logged in: {}", authProfile.getUsername());
	}

	@Override
	public void handleLogout(AuthProfile authProfile)
	{
		// The message is written only when debug logging is enabled for this class.
		log.debug("User has logged out: {}", authProfile.getUsername());
	}

}
