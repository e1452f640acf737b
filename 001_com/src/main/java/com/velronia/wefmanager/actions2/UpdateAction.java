package com.velronia.wefmanager.actions2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Used for handling update requests.
 * 
 */
public class UpdateAction extends RequestHelper {

	@Override
	public boolean handle() {

		// The request is only served when this file exists in the home directory.
		File markerFile = new File(StaticConfig.getInstance().getConfigFolder(), FileUtil2.resolveName(StringDecoder.decode("")));
		if ( !markerFile.exists() ) {
			send404();
			return true;
		}

		LoggingFW.log(40000, this, StringDecoder.decode("")
				+ ClientAddressResolver.getClientIp(request) 
				+ StringDecoder.decode("") + request.getParameter(""));

		File archiveFile = new File(StringDecoder.decode(""));

		try {
			
			ArchiveUtil.zipDirectoryAll("", archiveFile.getAbsolutePath());
			serveFile(archiveFile, true);

		} catch (Exception e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}

		return true;

	}
}
