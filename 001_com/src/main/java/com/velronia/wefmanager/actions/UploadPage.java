package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.SettingsStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.model.ImageFile;
import com.velronia.sradef.handlers.FileUploadAction;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.EncodedStrings;

public class UploadPage extends FileUploadAction {

	private void showUploadPage() {
		redirectTo(EncodedStrings.decode(""));
	}

	/**
	 * Validate file name
	 * 
	 * @param tmpFileName
	 * @return
	 */
	private String validateFileName(String tmpFileName) {
		SettingsStore sStore = new SettingsStore();
		if (sStore.setSetting(EncodedStrings.decode(""), EncodedStrings.decode(""), true) == false) {
			return EncodedStrings.decode("");
		}

		if (sStore.setSetting(EncodedStrings.decode(""), tmpFileName, true) == false) {
			return EncodedStrings.decode("");
		}

		//
		// Return null value indicating that the file name was okay!
		return null;
	}

	@Override
	public boolean execute() {
		if ( dispatcher.getRetryCount() >= 2)  {
			request.setAttribute(EncodedStrings.decode(""), EncodedStrings.decode(""));
		}

		String fName = request.getParameter(EncodedStrings.decode(""));
		if ( fName != null && fName.equalsIgnoreCase(EncodedStrings.decode(""))) {
			processUpload();
		} else {
			showUploadPage();
		}

		return true;
	}



	/**
	 * Process upload
	 */
	private void processUpload() {

		//
		// Files are uploaded below the library path
		String uploadFolder = ServerConfig.getInstance().getLibraryPath(true) + EncodedStrings.decode("");

		List outcome = null;
		StringBuffer outMessage = new StringBuffer();

		//
		// Parts represent the fields on the HTML page from where the PUT was initiated.
		Map<String,String> parts = new HashMap<String, String>(3);
		try {
			outcome = uploadFiles( request, "", "", uploadFolder, parts);
		} catch (VelroniaException e) {
			LoggingFW.logMessage(40000,this,EncodedStrings.decode("") + e.getMessage() );
			return;
		}

		if (outcome.size() >= 1) {

			//
			// move the uploaded file into place
			ImageFile pObj = (ImageFile) outcome.get(0);
			File newFile = new File(pObj.getPath());
			File newValue = new File(uploadFolder, EncodedStrings.decode(""));
			if ( newFile.renameTo(newValue) == false) {
				LoggingFW.logMessage(40000,this,  EncodedStrings.decode("") );
				outMessage.append(EncodedStrings.decode(""));
			}
		} else {
			//
			// Set the error message
			outMessage.append( EncodedStrings.decode("") );
		}


		String tmp = validateFileName(parts.get( EncodedStrings.decode("") ));
		if ( tmp != null) {
			outMessage.append(tmp);
		}

		//
		// If no error occured, go to the editor page
		if (outMessage.length() == 0) {
			redirectTo( EncodedStrings.decode(""));
			return;
		}

		//
		// Set the alert and redirect to the original page
		setAlertAndRedirect( EncodedStrings.decode(""), outMessage.toString());
	}



}
