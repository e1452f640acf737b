package com.velronia.sradef.config;

import javax.servlet.http.HttpServletRequest;

/**
 * Told by {@link SecurityManager} when a user is added or removed or changes the password.
 */
public interface SecurityEventListener {

	public enum SecurityEvent { newUserAdded, existingUserRemoved, passwordChanged }

	void registerEvent(HttpServletRequest request, SecurityEvent event, String userName);
}
