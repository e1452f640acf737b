/*
 * Handles a settings form: handleRequest runs the base handling, then dispatch either saves the
 * submitted values or shows the page with the data directory path. Saving chooses one of two field
 * pairs by a mode parameter, clears the custom template URL at license level 2 or below and stores
 * everything in BrandSettings. It then records a flag in Settings and forwards with the current
 * remote message. When the template URL changed, templates are backed up and the remote message is
 * refreshed first.
 */
package com.velronia.wefmanager.actions;

import com.velronia.wefmanager.branding.BrandSettings;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license2.RemoteMessage;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.commons.exception.InvalidInputException;

public class SettingsServlet extends BaseDiagnosticServlet {

	@Override
	public boolean handleRequest() {
		super.handleRequest();
		dispatch();
		return true;
	}

	/**
	 * The mode parameter must be present, since equals is called on it directly.
	 */
	private void saveSettings() {
		String firstModeValue, secondModeValue, firstAltValue, secondAltValue;

		String mode = request.getParameter(unnamed.D.k(""));

		// Only the selected mode's pair is read; the other pair is saved as empty strings, which
		// clears it.
		if (mode.equals(unnamed.D.k(""))){
			firstModeValue = request.getParameter(unnamed.D.k(""));
			secondModeValue = request.getParameter(unnamed.D.k(""));
			firstAltValue = "";
			secondAltValue = "";
		} else {
			firstModeValue = "";
			secondModeValue = "";
			firstAltValue = request.getParameter(unnamed.D.k(""));
			secondAltValue = request.getParameter(unnamed.D.k(""));
		}

		String customTemplatesUrl = request.getParameter(unnamed.D.k(""));

		LicenseLimits lm = LicenseLimits.getInstance();
		if (lm.getLevel() <= 2) customTemplatesUrl = "";
		
		boolean changed = false;
		// The comparison happens before saving, because saveSettings and reset replace the stored
		// URL it needs.
		if (!BrandSettings.getInstance().getCustomTemplateUrl().equals(customTemplatesUrl)) {
			changed = true;
		}
		BrandSettings.getInstance().saveSettings(firstModeValue, secondModeValue, firstAltValue, secondAltValue, "", request.getParameter(unnamed.D.k("")), customTemplatesUrl);
		BrandSettings.getInstance().reset(true);
		BrandSettings.getInstance(); 
		if (changed) {
			BrandSettings.getInstance().backupTemplates();
			RemoteMessage.getInstance().refresh();
		}
		
		// The flag is true whenever the parameter is present, whatever its value; if set fails,
		// the setting is defined with that value instead.
		boolean flagPresent =  request.getParameter(unnamed.D.k(""))!=null;
		try {
			
			if (!Settings.getInstance().set("", ""+flagPresent)) {
				Settings.getInstance().define("", ""+flagPresent, (short) 4);
			}
			Settings.getInstance().save();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		if (RemoteMessage.getInstance().getMessage()!=null){
			request.setAttribute(unnamed.D.k(""), ""+RemoteMessage.getInstance().getMessage());
		} else {
			request.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
		}
		this.dispatcher.forward(unnamed.D.k(""), request, response);
	}

	protected void dispatch() {
		String save = request.getParameter(unnamed.D.k(""));
		request.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
		// A missing or different value shows the page instead of saving.
		if (save!=null && save.equals(unnamed.D.k(""))) {
			saveSettings();
		} else {
			request.setAttribute(unnamed.D.k(""), BrandSettings.getInstance().getDataDir().getAbsolutePath());
			redirectTo(unnamed.D.k(""));
		}
	}

}
