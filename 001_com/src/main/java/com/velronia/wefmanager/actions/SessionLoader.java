package com.velronia.wefmanager.actions;

import java.io.File;
import java.io.IOException;

import com.velronia.util.FileUtils;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.servlet.BaseHandler;

import unnamed.StringDecoder;

public class SessionLoader extends BaseHandler {

	@Override
	public boolean handle() {

		// Read the token from its file, if there is one
		File f = new File(ServerConfig.getInstance().getHomeDirectory() + StringDecoder.decode(""));
		String token = null;
		if (f.exists()) {
			try {
				token = FileUtils.readFile(f);
			} catch (IOException e) {
				// token stays null and the default is used
			}
		}
		
		if (token == null) {
			token = StringDecoder.decode("");
		}
		
		request.setAttribute("", token);
		redirectTo(StringDecoder.decode(""));
		return true;
	}
}
