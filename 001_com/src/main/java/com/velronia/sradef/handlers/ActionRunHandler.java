/*
 * Handles a request by running the base handler's default action, then always reports the request
 * as handled.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.servlet.BaseHandler;

public class ActionRunHandler extends BaseHandler 
{

	// ****************************************************************************
	// Delegate call
	// ****************************************************************************
	@Override
	public boolean process()
	{
		runDefault();
		return true;
	}
}
