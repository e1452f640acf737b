/*
 * Forwards every request it handles to one fixed JSP and reports the request as handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

public class WaitPlease extends RequestHelper {

	@Override
	public boolean handle() {
		super.dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
