/*
 * Renders the not-found page. It reads display text from a file in the config folder, uses the
 * decoded default when the file is missing or fails to read, stores the text as a request
 * attribute and forwards to a JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * 	Called when file is not found.
 */
public class FileNotFound extends RequestHelper{

	@Override
	public boolean handle() {
		String display = null;
		File infoFile = new File(StaticConfig.getInstance().getConfigFolder() + StringDecoder.decode(""));
		if(infoFile.exists()){
			try {
				display = FileUtil2.readFileToString(infoFile);
			} catch (IOException ignore) {
				// Ignore - the default text is used below
			}
		}
		// display stays null both when the file is absent and when reading throws, so both cases
		// fall through to the default.
		if(display == null){
			display = StringDecoder.decode("");
		}
		request.setAttribute("", display);
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
	
}
