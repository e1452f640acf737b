package com.velronia.wefmanager.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Gives a user one usage tip per session, taken in turn from the tips file of the configuration folder.
 */
public class UsageTipProvider {

	private static final String SHOWN_ATTRIBUTE = "UsageTipShown";
	private static int next = 0;

	/**
	 * @return the next tip, or null when the session already had one or there are none
	 */
	public String getUsageTip(HttpServletRequest request, HttpServletResponse response) {
		if (request.getSession().getAttribute(SHOWN_ATTRIBUTE) != null) {
			return null;
		}
		File file = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		if (!file.isFile()) {
			return null;
		}
		List<String> tips = new ArrayList<String>();
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.trim().length() > 0) {
					tips.add(line.trim());
				}
			}
		} catch (IOException e) {
			LoggingFW.log(30000, this, e.getMessage());
			return null;
		}
		if (tips.isEmpty()) {
			return null;
		}
		request.getSession().setAttribute(SHOWN_ATTRIBUTE, Boolean.TRUE);
		synchronized (UsageTipProvider.class) {
			return tips.get(next++ % tips.size());
		}
	}
}
