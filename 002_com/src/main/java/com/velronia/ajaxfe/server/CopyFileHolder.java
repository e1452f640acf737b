package com.velronia.ajaxfe.server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to hold information about the file and folder used for cut and copy purposes.
 */
public class CopyFileHolder {
	
	// Whether is for Cut (false) or copy (true)
	private boolean forCopy;
	
	// List of source files
	private List<java.io.File> sourceFileNames;

	
	// Creation date
	private long creationDate;
	
	public void addASourceFile (java.io.File f) {
		sourceFileNames.add(f);
	}
	
	/**
	 * Returns a string representing names of source files seperated by CRLF
	 */
	public String getSourceFileNamesOnePerLine() {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < sourceFileNames.size(); i++) {
			if (i==0) {
				sb.append(sourceFileNames.get(i).getName());
			}
			else {
				sb.append("\r\n").append(sourceFileNames.get(i).getName());
			}
		}
		
		return sb.toString();
	}
	

	public CopyFileHolder (boolean forCopy) {
		this.forCopy = forCopy;
		this.creationDate = System.currentTimeMillis();
		sourceFileNames = new ArrayList<java.io.File>();
	}
	
	public long getCreationDate() {
		return creationDate;
	}
	
	@Override
	public String toString () {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < sourceFileNames.size(); i++) {
			if (i==0) {
				sb.append(sourceFileNames.get(i).getName());
			}
			else {
				sb.append(", ").append(sourceFileNames.get(i).getName());
			}
		}
		
		return sb.toString();
	}

	
	/**
	 * Returns true if the source files are meant for copy; false if they are meant for cut
	 */
	public boolean isForCopy() {
		return forCopy;
	}

	/**
	 * @return the sourceFileNames
	 */
	public List<java.io.File> getSourceFileNames() {
		return sourceFileNames;
	}




}
