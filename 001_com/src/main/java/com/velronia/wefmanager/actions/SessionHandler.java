/*
 * Decides for each session whether a request may proceed or must first go through an activation
 * selection. A session attribute marks sessions already let through, and a matching reset
 * parameter sets that attribute and continues. Otherwise loadSelection reads ActivationChecker
 * entries. STATIC entries are gathered into a selection list, and each ACTIVATION entry is sent by
 * email through validateEntry, which saves the entries when sending succeeds. Every path that
 * proceeds ends in finishRequest, which saves entries on a matching reset parameter and forwards
 * to a fixed page.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.backup.ActivationChecker;
import com.velronia.sradef.backup.ServerSettings;
import com.velronia.sradef.config.Settings;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.text.HeaderTokenizer;
import com.velronia.wefmanager.license2.EmailSender;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;

public class SessionHandler extends BaseDiagnosticServlet {
	@Override
	public boolean execute() {
		super.execute();
		
		String reset = request.getParameter(StringDecoder.decode(""));
		// Sessions already carrying the marker skip every check.
		boolean isValid = (request.getSession().getAttribute(StringDecoder.decode("")) != null);
		if (isValid) {
			finishRequest();
			return true;
		}
		if (reset != null && reset.equalsIgnoreCase(StringDecoder.decode(""))) {
			request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			finishRequest();
		}else {
			loadSelection();
		}
		return true;
	}


	/**
	 * Collects the STATIC entries for selection; ACTIVATION entries are validated right away.
	 */
	private void loadSelection() {
		// A second session attribute also lets the request straight through.
		if (request.getSession().getAttribute("") != null){
			finishRequest();
			return;
		}
		
		// No restrictions? Go on
		List list = ActivationChecker.getInstance().getEntries();
		// With no entries there is nothing to select, so the request continues.
		if (list == null || list.size() == 0) {
			finishRequest();
			return;
		}
		
		StringBuffer sb = new StringBuffer();
		List itemList = new ArrayList (list.size());
		boolean forceActivation = false;
		// Entries of any other mode are ignored. Every ACTIVATION entry is sent before the loop
		// ends, and any one of them makes the request continue without showing the selection.
		for (int i = 0; i < list.size(); i++) {
			if (((ServerSettings)list.get(i)).getMode() == ActivationChecker.Mode.STATIC) {
				itemList.add(((ServerSettings)list.get(i)).getValue());
				sb.append(((ServerSettings)list.get(i)).getValue()).append(StringDecoder.decode(""));
			}else if (((ServerSettings)list.get(i)).getMode() == ActivationChecker.Mode.ACTIVATION) {
				validateEntry(((ServerSettings)list.get(i)).getValue());
				forceActivation = true;
			}
		}
		if (forceActivation) {
			finishRequest();
			return;
		}
		
		request.setAttribute(StringDecoder.decode(""), itemList);
		// A system property, compared case-insensitively and given a default when unset, chooses
		// between handling the selection here and redirecting. Handling it here means putting the
		// joined STATIC values on the request and setting the session marker.
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			request.setAttribute(StringDecoder.decode(""), sb.toString());
			request.getSession().setAttribute("", StringDecoder.decode(""));
			finishRequest();
		}else {
			redirectTo(StringDecoder.decode(""));
		}
	}
	
	
	
	/**
	 * Sends the entry to the address taken from it and saves the entries when sending succeeds.
	 */
	private void validateEntry(String entry) {
		// The recipient is read from a parameter inside the entry, with a fixed default when
		// absent, and is trimmed before sending.
		String to = HeaderTokenizer.getParam(entry, StringDecoder.decode(""));
		if (to == null)
			to = StringDecoder.decode("");
		
		if (to.startsWith(StringDecoder.decode(""))) 
			to = to.substring(StringDecoder.decode("").length());
		
		if (to.endsWith("")) 
			to = to.substring(0, to.length() - 2);

		EmailSender sender = new EmailSender();
		int state = sender.sendMessageQuietly(Settings.getInstance().getString(""), to, entry);
		// A send status of 1 or 2 counts as success and persists the entries; any other status is
		// only logged.
		if (state == 2 || state == 1) {
			ActivationChecker.getInstance().saveEntries();
			return;
		}

		LoggingFW.log(40000, this, StringDecoder.decode(""));
	}
	
	


	private void finishRequest() {
		String reset = request.getParameter(StringDecoder.decode(""));
		if (reset != null && reset.equalsIgnoreCase(StringDecoder.decode(""))) {
			ActivationChecker.getInstance().saveEntries();
		}

		dispatcher.forward(FileUtils.resolvePath(StringDecoder.decode("")), request, response);
	}
}
