/*
 * Returns the text of a tip file from the config folder, or null when the request already carries
 * the usage-tip cookie or the file is empty. When the system property matches, the method also
 * sets that cookie for twelve hours. Within that window later requests from the same browser get
 * null. A missing tip file is first created with default text.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * This class determines if we need to display the 'usage tip'. 
 */
public class UsageTipProvider {
	private static final String LOGGER_NAME 	= "UsageTipDisplayer";	
	private static final String COOKIE_NAME		= "SynaManUsageTip";
	
	public String getUsageTip(HttpServletRequest request, HttpServletResponse response) {
		// Check the cookie to see if we should show a tip 	
		Cookie cookies[] = request.getCookies();
		// A cookie matching by name, ignoring case, ends the call with null before the property
		// check and the file access.
		if (cookies != null && cookies.length > 0) {
			for (int i = 0; i < cookies.length; i++) {
				Cookie cookie = cookies[i];
				
				if (cookie.getName().equalsIgnoreCase(COOKIE_NAME)) {
					LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode(""));
					return null;
				}
			}
		}

		String temp = System.getProperty("use.cookie.for.usage.tip", StringDecoder.decode(""));
		// The cookie is set only when the property equals this value; otherwise none is added, and
		// every request goes on to read the tip file.
		if (temp.equals(StringDecoder.decode(""))) {
			Cookie cookie = new Cookie(COOKIE_NAME, StringDecoder.decode(""));
			// Cookie max age is given in seconds
			int TWELVE_HOURS_IN_SECONDS = 60 * 60 * 12;
			// 60 * 60 * 12 = 43200 seconds.
			cookie.setMaxAge( TWELVE_HOURS_IN_SECONDS );
			cookie.setHttpOnly(true);
			response.addCookie( cookie );

			LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode(""));
		}
		
		// Look for the "tip" file and load it 
		File f = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		String tip = "";
		// The file is written here so that later calls read it instead of the default.
		if (!f.exists()) {
			tip = StringDecoder.decode("");
			FileUtils.writeText(f, tip, "UTF-8");
		} else {
			try {
				tip = FileUtils.readTextFile(f, "UTF-8");
			} catch (IOException e) {
				// On a read failure the tip stays "", so the method returns null.
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
		
		if (tip.length() > 0) {
			LoggingFW.log(10000, LOGGER_NAME, StringDecoder.decode(""));
			return tip;
		}
		
		return null;
	}
}
