package de.sysaria.minf.auth;

import de.sysaria.minf.auth.profile.AuthProfile;

/**
 * Callbacks on profile login, logout and activity; only activity has a default, which ignores the
 * call.
 */
public interface ProfileActionHandler {
  /**
   * Handles login action of profile.
   *
   * @param p User profile.
   */
  public abstract void handleLogin(AuthProfile p);

  /**
   * Handles logout action of profile.
   *
   * @param p User profile.
   */
  public abstract void handleLogout(AuthProfile p);

  /**
   * Handles activity of profile.
   *
   * @param p User profile.
   */
  public default void handleActivity(AuthProfile p) {
    //by default do nothing
  }
}
