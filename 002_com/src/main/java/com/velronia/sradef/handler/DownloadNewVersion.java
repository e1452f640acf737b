/*
 * Asks the version manager to download a new version and, only when it reports that one was
 * downloaded, fetches the second-step XML and shows a page; a VelroniaException is logged and
 * shown as an error with its message.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

public class DownloadNewVersion extends RequestHelper {
	
	@Override
	public boolean handle () {
					
		try {
			boolean newVersionDownloaded  = VersionManager.getInstance ().downloadNewVersion();
		
			// When this is false, this method dispatches no page.
			if (newVersionDownloaded ) {
				VersionManager.getInstance ().downloadStep2Xml();
				dispatchToJsp( StringDecoder.decode(""));
			}
		}catch (VelroniaException se) {
			LoggingFW.log( 40000, this, se.getMessage(), se);
			displayError(StringDecoder.decode("") , StringDecoder.decode("") + se.getMessage() );

		}
		
		return true;
	}
	

}
