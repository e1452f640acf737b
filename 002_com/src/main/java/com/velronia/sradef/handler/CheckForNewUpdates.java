package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.VersionManager;

/**
 * This class checks for new versions of SRADEF that are available for download.
 */
public class CheckForNewUpdates extends RequestHelper {

	/**
	 * Constructor
	 */
	public CheckForNewUpdates() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.RequestHelper#handle()
	 */
	@Override
	public boolean handle() {
		// Check the server to see if a new version is available
		try {
			if (VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			} else {
				request.setAttribute(unnamed.StringDecoder.B(""), "");
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this,  unnamed.StringDecoder.B("") + e.getMessage(), e);
			displayError(unnamed.StringDecoder.B(""), unnamed.StringDecoder.B(""));
			return true;
		}

		dispatchToJsp(unnamed.StringDecoder.B(""));
		return true;
	}

	//	End of the class
}
