/*
 * Restarts the application on request. When a system property equals a given value, callers that
 * are not on the local host get an error page and no restart. Otherwise the response is a text
 * message with the client IP or, if SettingsHolder supplies one, a JSP page. Then ShutdownManager
 * is asked to restart the server, with the client IP passed along.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.Exemptions;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.SettingsHolder;

import unnamed.StringDecoder;

public class RestartApp extends RequestHelper {

	@Override
	public boolean handle() {

		String shutdownSetup = System.getProperty(StringDecoder.decode(""), "");
		
		if (shutdownSetup.equals(StringDecoder.decode("")) && !Exemptions.isLocalHost(request.getRemoteAddr())) {
			
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
			
		}
		
		// The response is produced before restartServer is called, so the caller receives it
		// first.
		String page = SettingsHolder.getInstance().getValue();
		if (page == null || page.isEmpty()) {
			
			displayText(StringDecoder.decode("") 
					+ ClientAddressResolver.getClientIp(request) 
					+ StringDecoder.decode(""));
			
		} else {
			
			dispatchToJsp(page);
			
		}
		
		ShutdownManager.getInstance().restartServer(ClientAddressResolver.getClientIp(request));
		return true;
		
	}

}
