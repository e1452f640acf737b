package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * Instances of objects that implement this interface are used to resolve the user that a request belongs to. 
 */
public interface UserResolver {

	/**
	 * @param req - The HTTPServletRequest
	 * @return - the user name written to the audit entries
	 */
	String resolveUser(HttpServletRequest req);
}
