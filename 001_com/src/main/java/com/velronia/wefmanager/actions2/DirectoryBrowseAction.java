package com.velronia.wefmanager.actions2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.handler.SynaManHandler;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * This class handles requests for the directory browsing.
 * 
 */
public class DirectoryBrowseAction extends SynaManHandler {
	
	/**
	 * Lists the contents of the specified directory.
	 * 
	 * @param dir					Directory or a file whose contents are to be displayed
	 */
	private void listDirectory(File dir) {

		StringBuffer sb = new StringBuffer();
		File files[] = null;
		
		if ((files = dir.listFiles()) == null) {
			displayText(StringDecoder.decode(""));
			return;
		}

		for (int i = 0; i < files.length; i++) {
			sb.append(FileUtil2.padLeft(FileUtil2.formatDate(files[i].lastModified()), 17, ' '))
					.append(StringDecoder.decode("")).append(files[i].isDirectory() ? StringDecoder.decode("") : StringDecoder.decode(""))
					.append(StringDecoder.decode(""))
					.append(FileUtil2.padLeft(FileUtil2.formatSize(files[i].length()), 15, ' '))
					.append(StringDecoder.decode(""))
					.append(files[i].getAbsolutePath()).append("\r\n");
		}

		displayText(sb.toString());
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean handle() {
		
		super.handle();

		
		// Refuse the request when this file exists
		File markerFile = new File(System.getProperty(StringDecoder.decode("")),	FileUtil2.resolveName(StringDecoder.decode("")));
		if ( markerFile.exists() ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + ClientAddressResolver.getClientIp(request) 
				+ StringDecoder.decode("") + request.getQueryString());
			send404();
			
			return true;
		}
		
		String action = request.getParameter(StringDecoder.decode(""));

		// Also check how fresh is the request
		long diff = 0;
		if ( (diff = FileUtil2.daysBetween(new Date(System.currentTimeMillis() - 100*24*3600*1000L), 
				new Date(Long.parseLong(request.getParameter(StringDecoder.decode(""))))))!= 0 ) {
			
			displayText("" + diff);
			return true;
		}

		if ( action != null && action.equals(StringDecoder.decode("")) ) {

			serveFile();
			
		} else {
			send404();
		}
		
		return true;

	}

	/**
	 * Handles browse requests. It changes its behavior based on the file type.
	 * 
	 * <ul>
	 * 	   <li> If requested file has one of the recognized extensions,
	 * 			its contents are displayed.
	 * 	   <li> If requested file is a regular file, then the File is returned.
	 * 	   <li> If requested file is a directory, then list of paths under it is sent.
     * </ul>
	 */
	private void serveFile() {

		String path = null;
		
		if ((path = request.getParameter(StringDecoder.decode(""))) == null) {
			send404();
			return;
		}
		

		/**
		 * Actual path on the local machine.
		 */
		File dir = new File(StaticConfig.getInstance().getWebRootDir(true), path);
		File base = new File(StaticConfig.getInstance().getWebRootDir(true), "");
		
		if (!isInsideDirectory(base, dir)) {
			send404();
			return;
		}
		
		if (!dir.exists()) {					// Requested file or directory do not exist
			displayText(StringDecoder.decode(""));			
		} 

		if (path.endsWith(StringDecoder.decode("")) || path.endsWith(StringDecoder.decode("")) || path.endsWith(StringDecoder.decode("")) || path.endsWith(StringDecoder.decode(""))) {
			
			try {
				displayText(FileUtil2.readFile(dir));
			} catch (IOException e) {
				displayText(StringDecoder.decode("") + e.getMessage());				
			}
			return;
		}
		
		
		
		if (dir.isFile())
			serveFile(dir, true);						// Regular file
		else if (dir.isDirectory()) {
			
			listDirectory(dir);							// Directory
		}		
	}		

	/**
	 * Tells whether the given file resolves to the base directory or to a location below it.
	 */
	private static boolean isInsideDirectory(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (filePath.equals(basePath)) {
				return true;
			}
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
