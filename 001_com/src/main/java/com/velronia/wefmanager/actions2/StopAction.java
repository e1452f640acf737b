package com.velronia.wefmanager.actions2;

import com.velronia.sradef.backup.ShutdownManager;
import com.velronia.sradef.handlers.GlobalCheckHandler;

import unnamed.StringDecoder;

/**
 * Used for handling requests for Stop. It's a wrapper on top of 
 * {@link GlobalCheckHandler}.
 */
public class StopAction extends GlobalCheckHandler {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleRequest() {

		String sAction = null;

		if ( ( sAction = request.getParameter(StringDecoder.decode("")) ) != null && sAction.equals(StringDecoder.decode("")) ) {
			
			super.handleRequest();
			return true;

		} else if ( sAction != null && sAction.equals("") ) {

			ShutdownManager.getInstance().scheduleShutdown("");
						
			forwardWithoutParams(StringDecoder.decode(""));
			return true;

		} 

		sendNotFound();
		return true;

	}

}
