/*
 * Puts the SessionTracker singleton's current sessions into a request attribute and redirects to a
 * view, always returning true.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.wefmanager.license2.SessionTracker;

import unnamed.StringDecoder;

public class StatusPage2 extends BaseHandler {
	
	
	@Override
	public boolean process() {

		REQUEST.setAttribute(StringDecoder.decode(""), SessionTracker.getInstance().getSessions());
		redirectTo(StringDecoder.decode(""));
		return true;
	}
}
