/*
 * Lists the files in an item's upload folder. The folder path comes from a new FileUpload, each
 * file becomes a FileInfo, and the list, the item name and a fixed attribute go to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.model.FileInfo;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.web.Segments;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Lists the files uploaded for an item.
 */
public class FileListDisplayer extends RequestHelper implements Segments {
	
	@Override
	public boolean handle() {

		String itemName = request.getParameter(StringDecoder.decode(""));
		if ( itemName == null) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
	    // The path from this call, with true, is opened as a folder on disk; the call below, with
	    // false, supplies a prefix for each file name.
	    String outputFolderPath = (new FileUpload()).getUploadPath( itemName, true, request);
	    List<FileInfo> availableFiles= new ArrayList<FileInfo> (10);
	    // 1. Fetch the list of the files already uploaded
	    File outputFolder = new File ( outputFolderPath);
	    // A missing folder is reported as an error, while an existing but empty folder yields an
	    // empty list.
	    if ( !outputFolder.exists() ) {
	    	displayError(StringDecoder.decode(""), StringDecoder.decode(""));
	    	return true;
	    }
	    
	    File [] fileList = outputFolder.listFiles();
	    for (int i =0; i < fileList.length; i++) {
	    	FileInfo fi = new FileInfo ( fileList [i].getAbsolutePath()); 
	    	// The value stored is that prefix joined directly with the file's name.
	    	fi.setContentType( (new FileUpload()).getUploadPath( itemName, false, request) + fileList [i].getName());
	    	availableFiles.add(fi);
	    }
	    
		request.setAttribute(StringDecoder.decode(""), availableFiles);
		request.setAttribute(StringDecoder.decode(""), itemName);
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp( StringDecoder.decode(""));
		
		
		return true;
	}
	
}
