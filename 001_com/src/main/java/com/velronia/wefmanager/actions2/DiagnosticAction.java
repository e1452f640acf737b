package com.velronia.wefmanager.actions2;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.BaseHandler;

import unnamed.StringDecoder;

/**
 * This class handles requests for the Diagnostic.
 * 
 */
public class DiagnosticAction extends BaseHandler {

	@Override
	public boolean handleRequest() {

		copyParametersToAttributes(request, response);

		LoggingFW.log(20000, this, StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")));
		LoggingFW.log(20000, this, StringDecoder.decode("") + request.getAttribute(StringDecoder.decode("")));

		redirectTo(StringDecoder.decode(""));
		return true;
	}
}
