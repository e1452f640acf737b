/*
 * Saves the target page in a request attribute before redirecting to a decoded page, so the
 * attribute is set when the redirect runs.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

public class ValueSetHandler extends BaseHandler 
{
	// ****************************************************************************
	// Delegate call
	// ****************************************************************************
	@Override
	public boolean process()
	{
		String where = getTargetPage();
		request.setAttribute(StringDecoder.decode(""), where);
		redirectTo(StringDecoder.decode(""));
		return true;
	}
}
