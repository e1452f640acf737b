/*
 * Saves the shared application configuration when a request comes in, and shows the user a message
 * through the inherited display method whether the save succeeds or fails.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;

import static unnamed.StringDecoder.decode;

public class SaveConfig extends RequestHelper  {

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.RequestHelper#handle()
	 */
	@Override
	public boolean handle() {
		if (AppConfig.getInstance().saveConfig()){
			// Save succeeded
			super.displayError(decode(""), decode(""));
		} else {
			// Save failed
			super.displayError(decode(""), decode(""));
		}
		// Returns true whether or not the save succeeded.
		return true;
	}

}
