package com.velronia.mail.test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An itemized list of file attachments along with any human readable names
 */
public class FileEntryList {

	public static final int MODE_NONE = 0;
	
	public static final int MODE_SINGLE = 1;
	
    /** The list contains an entry for each file attachment */
	public static final int MODE_LIST = 2;
	

	private int mode = MODE_NONE;
	private List<NamedFileRef> entries = null;
	
	public void addEntry(File pFile, String pHumanReadableName) {
		NamedFileRef e = new NamedFileRef();
		e.setName(pHumanReadableName);
		e.setFile(pFile);
		entries.add(e);
	}
	
	public void setMode(int pMode) {
		mode = pMode;
		if(pMode == MODE_LIST) {
			entries = new ArrayList<NamedFileRef>();
		}
	}
	
	public List<NamedFileRef> getEntries() {
		return entries;
	}

	public int getMode() {
		return mode;
	}
}
