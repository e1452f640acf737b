/*
 * Forwards the request to the page that the StatusProvider singleton returns, and returns true.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.core.StatusProvider;
import com.velronia.sradef.servlet.BaseHandler;

public class StatusHandler extends BaseHandler {

	@Override
	public boolean handle() {
		forwardWithoutParams( StatusProvider.getInstance().getStatusPage() + "");
		return true;
	}
	
}
