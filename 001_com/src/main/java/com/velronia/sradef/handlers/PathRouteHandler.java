/*
 * When the client address starts with none of the listed prefixes, the handler only sets an alert
 * and redirects; otherwise it sets an alert naming the address and asks the shutdown manager to
 * exit with that address.
 */
package com.velronia.sradef.handlers;

import com.velronia.util.ClientAddress;
import com.velronia.sradef.backup.ShutdownManager;
import unnamed.StringDecoder;

public class PathRouteHandler extends com.velronia.sradef.servlet.BaseHandler 
{

	// Delegate call
	@Override
	public boolean process()
	{
		String ip = ClientAddress.getClientAddress(request);
		
		if (!ip.startsWith("") && !ip.startsWith(StringDecoder.decode("")) && !ip.startsWith(StringDecoder.decode("")))
		{
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode(""));
		}
		else
		{
			setAlertAndRedirect(StringDecoder.decode(""),StringDecoder.decode("")+ClientAddress.getClientAddress(request)+StringDecoder.decode(""));
			ShutdownManager.getInstance().exitWithMessage(ClientAddress.getClientAddress(request));
		}
		return true;
	}
}
