/*
 * Installs a pending update when the updater reports one, then redirects; a ServiceException from
 * checking or installing is logged and turned into an alert carrying its message.
 */
package com.velronia.sradef.handlers;

import com.velronia.common.errors.ServiceException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

public class GlobalCheckHandler extends BaseHandler 
{

	// ****************************************************************************
	// Delegate call
	// ****************************************************************************
	@Override
	public boolean process()
	{
		try
		{
			if (Updater.getInstance().hasUpdate())
			{
				Updater.getInstance().install();
				redirectTo(StringDecoder.decode(""));
				return true;
			}
		}
		catch (ServiceException e)
		{
			LoggingFW.logException(40000, this, e.getMessage(), e);
			setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());
			return true;
		}
		// Reached when no update is pending; the request still counts as handled, and no redirect
		// is issued here.
		return true;
	}
}
