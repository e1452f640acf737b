package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;

import unnamed.StringDecoder;

public class SettingsSaveStep extends BaseDiagnosticServlet {

	@Override
	public boolean handleRequest() {
		super.handleRequest();
		String action = request.getParameter(StringDecoder.decode(""));
		if(action != null && action.equals(StringDecoder.decode(""))) {
			verifyAndSaveSettings();
		} else {
			storeDefaultsAndNext();
		}
		return true;
	}
	
	private void storeDefaultsAndNext() {
		request.setAttribute(StringDecoder.decode(""), Settings.getInstance()
				.getString(StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), Settings.getInstance()
				.getValue(StringDecoder.decode(""), StringDecoder.decode("")));
		redirectTo(StringDecoder.decode(""));
	}
	
	private void verifyAndSaveSettings(){
		String 
		email = request.getParameter(StringDecoder.decode("")),
		dFile = request.getParameter(StringDecoder.decode(""));
		
		try {
			if(!Settings.getInstance().set(StringDecoder.decode(""), email)){
				Settings.getInstance().define(StringDecoder.decode(""), email, (short) 1);
			}
			if(!Settings.getInstance().set(StringDecoder.decode(""), dFile)) {
				Settings.getInstance().define(StringDecoder.decode(""), dFile, (short) 1);
			}
			Settings.getInstance().save();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		dispatcher.forward(StringDecoder.decode(""), request, response);
	}

}
