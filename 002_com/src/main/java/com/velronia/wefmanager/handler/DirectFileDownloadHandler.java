package com.velronia.wefmanager.handler;

import com.velronia.wefmanager.util.DfdHolderStore;
import com.velronia.wefmanager.util.SessionToken;

import unnamed.StringDecoder;

/**
 * This class processes the request made from Direct File Access. The token
 * passed in the request is resolved to a stored holder. If a valid holder is
 * found, the mounting point and the file path are set and the request is
 * passed on to another handler.
 */
public class DirectFileDownloadHandler extends SynaManHandler {

	@Override
	public boolean handle() {
		String token;
		if ((token = request.getParameter("")) == null) { // Check for the parameter with an empty name
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		DfdHolderStore dufback = new DfdHolderStore(token);
		SessionToken dufb;
		if ((dufb = dufback.findHolderByIdentifier()) == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}

		// Make sure that this link matches the current worker.
		if (! (dufb.getExpiresOn().equalsIgnoreCase(worker.getLoginId()) )) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}

		// Set a session variable, and invoke the next handler
		request.getSession().setAttribute("CurrentMountingPoint", dufb.getUserId());	// Set the mounting point to the same as what was requested previously
		request.setAttribute("RequestFilePathForCustomDownload", dufb.toKey());	// Set the request attribute
		worker.invokeHandler(StringDecoder.decode("") ,request, response); 
		return true;
	}

}
