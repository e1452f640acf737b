package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.util.LinkRegistry;

import java.io.File;
import java.util.Hashtable;

import unnamed.StringDecoder;

public class TermsOfService extends SynaManHandler {

	@Override
	public boolean handle() {
		// figure out if the browser requested for a switch from ToS to Reg page
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) { // switch from ToS page to Reg page
			// check if user has declined the terms
			if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {				
				request.getSession().invalidate();
				sendRedirect("");
				return true;
			} else if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) { 
				// check if the user has asked not to accept/check this box next time
				UserFlagsManager.getInstance().setFlag(
						worker.getCurrentUser(), 2L, true);
			}
			// display registration page
			worker.forwardTo(StringDecoder.decode(""), request, response);
		} else { // switch from cover page to ToS page
			String termsText = buildTermsText();
			request.setAttribute(StringDecoder.decode(""), termsText);

			// show terms of service
			dispatchToJsp(StringDecoder.decode(""));
		}

		return true;
	}


	/**
	 * Builds the terms to display
	 * 
	 * @return The built terms to display
	 */
	private String buildTermsText() {
		// create the file to be read
		File termsFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		// read terms text from file
		String text = FileUtil2.readFile(StringDecoder.decode(""), termsFile);
		// store various variables required to be filled in the text
		Hashtable<String, String> replacements = new Hashtable<String, String>();
		try {
			replacements.put(StringDecoder.decode(""), LinkRegistry.getLink(true));
		} catch (VelroniaException s) {
			replacements.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		replacements.put(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(""));
		// replace the variables in the text
		return FileUtil2.replaceVariablesWithDelimiter(text, replacements, StringDecoder.decode(""));
	}

}
