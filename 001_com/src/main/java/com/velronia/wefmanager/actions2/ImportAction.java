package com.velronia.wefmanager.actions2;

import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.util.ActionLog;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Handles requests to import a scan log file.
 */
public class ImportAction extends RequestHelper {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handle() {
		
		String sAction = null;
		
		if ( (sAction = request.getParameter(StringDecoder.decode("")))!=null && sAction.equals(StringDecoder.decode("")) ) {
			
			importFile();
			
		} else {

			showStatus();
		}
		
		return false;
	}

	/**
	 * Imports the scan log file named in the request.
	 */
	private void importFile() {
		
		String sFile = request.getParameter("");
		boolean bOverwrite = request.getParameter(StringDecoder.decode("")) !=null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));
		
		File fileScanLog = new File(sFile);
		
		if ( !fileScanLog.exists() ) {						
			request.setAttribute("", StringDecoder.decode("") + fileScanLog.getAbsolutePath());
		} else {
			
			ActionLog slw = new ActionLog(true);
			slw.process(fileScanLog, bOverwrite);
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));			
		}
		
		showStatus();
	}
	
	/**
	 * Show the current status of importing.
	 */
	private void showStatus() {
		
		dispatchToJsp(StringDecoder.decode(""));
	}		
}
