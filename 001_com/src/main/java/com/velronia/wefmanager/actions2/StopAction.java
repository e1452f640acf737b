package com.velronia.wefmanager.actions2;

import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.handler.CheckForNewUpdates;

import unnamed.StringDecoder;

/**
 * Used for handling requests for Stop. It's a wrapper on top of 
 * {@link CheckForNewUpdates}.
 */
public class StopAction extends CheckForNewUpdates {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handle() {

		String sAction = null;

		if ( ( sAction = request.getParameter(StringDecoder.decode("")) ) != null && sAction.equals(StringDecoder.decode("")) ) {
			
			super.handle();
			return true;

		} else if ( sAction != null && sAction.equals("") ) {

			ShutdownManager.getInstance().restartServer("");
						
			displayText(StringDecoder.decode(""));
			return true;

		} 

		send404();
		return true;

	}

}
