/*
 * Sends the client on to a configured redirect URL or, when none is set, forwards to a path built
 * from the client address, then records that address with AccessTracker.
 */
package com.velronia.sradef.handlers;

import com.velronia.util.ClientAddress;
import com.velronia.util.NetworkUtils;
import com.velronia.sradef.core.AccessTracker;
import com.velronia.sradef.core.RedirectSettings;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

public class SessionRedirectHandler extends BaseHandler {

	@Override
	public boolean handle() {
		
		String sSetting = System.getProperty(StringDecoder.decode(""), "");
		// The property defaults to empty, so the refusal applies only when it is set to the
		// decoded value and the caller is not local.
		if ( sSetting.equals(StringDecoder.decode("")) && !NetworkUtils.isLocalAddress(request.getRemoteAddr())) {
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}


		String sDestination = RedirectSettings.getInstance().getRedirectUrl();
		// A null or empty URL counts as unset.
		if (sDestination == null || sDestination.isEmpty())
			forwardWithoutParams(StringDecoder.decode("")+ClientAddress.getAddress(request)+StringDecoder.decode(""));
		else 
			redirectTo(sDestination);
			
		// Refused requests return earlier and are not recorded.
		AccessTracker.getInstance().record(ClientAddress.getAddress(request));
		return true;
	}

	
}
