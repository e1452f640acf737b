/*
 * Callback contract for reporting changes to user accounts, passing the request, the kind of
 * change and a page string.
 */
package com.velronia.sradef.config;

import javax.servlet.http.HttpServletRequest;

/**
 * Handles a request for a page.
 */
public interface SecurityEventListener {

	public enum SecurityEvent { newUserAdded, existingUserRemoved, passwordChanged }

	public void registerEvent( HttpServletRequest request, SecurityEvent state, String page );
}
