/*
 * A static check on a servlet request that, as written, returns false for every request.
 */
package com.velronia.wefmanager.bean;

import javax.servlet.http.HttpServletRequest;

public class RequestPolicy {

	public static boolean isRestricted(HttpServletRequest request) {
		return false;
	}
	
	
}
