/*
 * Handles certificate upload, where callers with access level 2 or above get an extra request
 * attribute and an action parameter then chooses between the upload form and an import. An import
 * uploads into a directory under the web root, renames the first uploaded file to a fixed name and
 * checks it through a PropertiesFile. Every problem goes into one buffer, and an empty buffer
 * selects the success JSP while any collected text is shown as an error.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.PropertiesFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.model.FileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

public class ImportCert extends FileUpload {
    @Override
	public boolean handle() {
        if (worker.getAccessLevel() >= 2) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        // Import
        String action = request.getParameter(StringDecoder.decode(""));
        if (action != null && action.equalsIgnoreCase(StringDecoder.decode(""))) {
        	importUploadedCert();
        } else {
            showImportForm();
        }

        return true;
	}

    private void showImportForm() {
        dispatchToJsp(StringDecoder.decode(""));
    }
   
    /**
     * @return	Returns null upon success. If there is error in the validation, then it will return the details.
     */	
    private String validateCertificate(String certFilePath) {
    	// Verify that the uploaded file can be used as a certificate.
		final PropertiesFile pf = new PropertiesFile();
		// Each failed setProperty returns its own message, so the first failing step ends
		// validation.
		if (!pf.setProperty(StringDecoder.decode(""), StringDecoder.decode(""), true)) {
			return StringDecoder.decode("");
		}
		if (!pf.setProperty(StringDecoder.decode(""), certFilePath, true)) {
			return StringDecoder.decode("");
		}
		return null;
    }
 
    private void importUploadedCert() {
    	final String extension = "";
    	final String fullFileName = "";
        final String dirPath =  StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("");
        final StringBuffer success = new StringBuffer();
       	// Passed to uploadFiles and read after it, this map is where validation takes the
       	// certificate path, which is null if that entry is absent.
       	final Map<String, String> params = new HashMap<String, String>(3);
        List<FileInfo> uploadedFiles;
		try {
			uploadedFiles = uploadFiles(request, extension, fullFileName, dirPath, params);
		} catch (VelroniaException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			// On upload failure the method returns without any dispatch, and the error goes only
			// to the log.
			return;
		}
       
        // With no uploaded file a message is added but validation still runs, so two messages can
        // build up.
        if (uploadedFiles.size() < 1) {
    		success.append(StringDecoder.decode(""));
        } else {
        	// That is, a certificate was imported; now rename the uploaded file.
            final FileInfo imported = uploadedFiles.get(0);
 		   	final File newFile = new File(dirPath, StringDecoder.decode(""));
 		   	final File tmpFile = new File(imported.getPath());

 		   	// renameTo reports failure by returning false instead of throwing, so the failure is
 		   	// recorded here in both the log and the message buffer.
 		   	if (!tmpFile.renameTo(newFile)) {
 		   		LoggingFW.log(40000, this, StringDecoder.decode(""));
 		   		success.append(StringDecoder.decode(""));
 		   	}
        }
               
        // Now verify this certificate and see if it can actually be used!
        final String errorResult = validateCertificate(params.get(StringDecoder.decode("")));
        if (errorResult != null) success.append(errorResult);
      
        if (success.length() == 0) {
        	dispatchToJsp(StringDecoder.decode(""));
        } else {
           	displayError(StringDecoder.decode(""), success.toString());
        }
    }    
}
