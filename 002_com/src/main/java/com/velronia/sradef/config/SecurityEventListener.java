package com.velronia.sradef.config;

import javax.servlet.http.HttpServletRequest;

/**
 * Told by the SecurityManager when a user is added or removed, or changes the password.
 */
public interface SecurityEventListener {

	enum SecurityEvent {
		newUserAdded, existingUserRemoved, passwordChanged
	}

	void registerEvent(HttpServletRequest request, SecurityEvent event, String userName);
}
