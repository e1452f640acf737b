package com.velronia.wefmanager.actions2;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.actions.BaseDiagnosticServlet;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license2.TrialTimer;

import unnamed.StringDecoder;

/**
 * Handler for <code>Start</code>.
 */
public class StartAction extends BaseDiagnosticServlet {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handleRequest() {

		String sAction = null;

		if ( ( sAction = request.getParameter(StringDecoder.decode("")) ) != null && sAction.equals(StringDecoder.decode("")) ) {

			try {

				if ( request.getParameter(StringDecoder.decode("")) != null ) {
					new LicenseChecker().saveSettings();
				} else {
					Settings.getInstance().set("", "");
					Settings.getInstance().save();
				}

				forwardWithoutParams(StringDecoder.decode(""));
				return true;

			} catch (InvalidInputException e) {
				forwardWithoutParams("");
				return true;
			}

		} else if ( sAction != null && sAction.equals("") ) {
			
			// Record the start of the instance
			TrialTimer timer = new TrialTimer();
			timer.recordTime();
			
			forwardWithoutParams(StringDecoder.decode(""));
			return true;
			
		}

		sendNotFound();
		return true;

	}


}
