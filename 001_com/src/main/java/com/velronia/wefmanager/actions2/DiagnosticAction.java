package com.velronia.wefmanager.actions2;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

/**
 * This class handles requests for the Diagnostic.
 * 
 */
public class DiagnosticAction extends RequestHelper {

	@Override
	public boolean handle() {

		forwardParams(request, response);

		LoggingFW.log(20000, this, StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")));
		LoggingFW.log(20000, this, StringDecoder.decode("") + request.getAttribute(StringDecoder.decode("")));

		worker.dispatch(StringDecoder.decode(""), request, response);
		return true;
	}
}
