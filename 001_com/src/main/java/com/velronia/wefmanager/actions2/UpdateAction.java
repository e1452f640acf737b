package com.velronia.wefmanager.actions2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.ClientAddress;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.BaseHandler;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Used for handling update requests.
 * 
 */
public class UpdateAction extends BaseHandler {

	@Override
	public boolean handleRequest() {

		// The request is only served when this file exists in the home directory.
		File markerFile = new File(StaticConfig.getInstance().getConfigFolder(), FileUtil2.resolveName(StringDecoder.decode("")));
		if ( !markerFile.exists() ) {
			sendNotFound();
			return true;
		}

		LoggingFW.log(40000, this, StringDecoder.decode("")
				+ ClientAddress.getClientAddress(request) 
				+ StringDecoder.decode("") + request.getParameter(""));

		File archiveFile = new File(StringDecoder.decode(""));

		try {
			
			ArchiveUtil.zipDirectoryAll("", archiveFile.getAbsolutePath());
			sendFileDefault(archiveFile, true);

		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		return true;

	}
}
