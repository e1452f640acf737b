/*
 * Collects files in the order they were added, together with an enabled flag and the creation time
 * in milliseconds. It joins their names either with a looked-up separator in toString or with CRLF
 * in getFileNames.
 */
package com.velronia.ajaxfe.filemanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBatch {
	private boolean enabled;
	private List<File> files;
	private long startTime;

	public boolean isEnabled() {
		return enabled;
	}

	public void addFile(File file) {
		files.add(file);
		
	}
	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		// Only names are joined, not paths. An empty batch yields an empty string, and no
		// separator follows the last name.
		for (int x=0; x<files.size(); x++) {
			if (x == 0) {
				result.append(files.get(x).getName());
			} else {
				result.append(unnamed.D.k("")).append(files.get(x).getName());
			}
		}
		return result.toString();
	}
	public long getStartTime() {
		return startTime;
	}
	
	/**
	 * Returns the live list, so changes made by callers alter the batch.
	 */
	public List<File> getFiles() {
		return files;
	}
	
	public String getFileNames() {
		StringBuffer st = new StringBuffer();
		for (int x=0; x<files.size(); x++) {
			if (x == 0) {
				st.append(files.get(x).getName());
			} else {
				st.append("\r\n").append(files.get(x).getName());
			}
		}
		return st.toString();
	}
	
	public FileBatch (boolean enabled) {
		this.enabled = enabled;
		startTime = System.currentTimeMillis();
		files = new ArrayList<File>();
	}
}
