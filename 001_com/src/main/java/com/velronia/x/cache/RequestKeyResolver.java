/*
 * Supplies scheme, realm and user values, and derives a key from servlet requests.
 */
package com.velronia.x.cache;

import javax.servlet.http.HttpServletRequest;

public interface RequestKeyResolver {

	String getScheme();
	String getRealm();
	String getUser();

	String resolveKey(HttpServletRequest req);
	String getDefaultKey();
		
}
