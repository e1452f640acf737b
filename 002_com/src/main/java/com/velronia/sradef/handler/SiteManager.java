/*
 * Answers every request with the internal server error page, reporting it handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;

public class SiteManager extends RequestHelper {
	
	@Override
	public boolean handle () {
		displayInternalServerError();
		return true;
	}
}
