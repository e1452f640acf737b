/*
 * Handles a request by dispatching straight to a JSP and reporting it as handled, without reading
 * any parameters.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

public class UploadFormAction extends RequestHelper {

	@Override
	public boolean handle() {
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

}
