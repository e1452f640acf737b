/*
 * Serves one file named by a request parameter after two checks. Without the second parameter, an
 * absolute name is refused. Every name must resolve inside the working folder.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.server.UserFileResolver;

import java.io.File;

import unnamed.StringDecoder;

public class FileDownload extends RequestHelper {
	
	@Override
	public boolean handle()  {
		
		String fileName = request.getParameter(StringDecoder.decode(""));
		boolean enforceCheck = request.getParameter(StringDecoder.decode(""))!=null ? true:false; // Without this parameter, absolute file names are refused
		
		if ( fileName == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		File fileToServe = new File ( fileName ) ;
		if ( !enforceCheck ) {
			// The absolute path equals the given name only when the name was already absolute; the
			// comparison ignores case.
			if ( fileToServe.getAbsolutePath().equalsIgnoreCase( fileName ) ) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));
				displayError(StringDecoder.decode(""), StringDecoder.decode("")) ;
				return false;
			}			
		}
		
		// Relative or absolute, the file must stay inside the program's folder
		if ( !UserFileResolver.isInsideFolder( new File ( "." ), fileToServe ) ) {
			displayError(StringDecoder.decode(""), StringDecoder.decode("")) ;
			return false;
		}
		
		// Reached only when the folder check passed, and, without the flag, the absolute-name
		// check also passed.
		serveFile(fileToServe, true);
		return true;
	}
}
