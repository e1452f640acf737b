package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class PasteOptionsForOneFile implements Serializable {
	private String fileName;
	
	// Possible values of action
	public final static int ACTION_INITIAL_STATE		 	= 0;
	public final static int ACTION_IGNORE					= 1;
	public final static int ACTION_REPLACE				= 2;
	public final static int ACTION_MAKE_COPY			= 3;
	public static final int ACTION_COPIED_FOLDER 			= 4;
	public static final int ACTION_COPIED_FILE    			= 4;
	private int action = ACTION_INITIAL_STATE;
	
	/**
	 * @return the action
	 */
	public int getAction() {
		return action;
	}
	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}
	/**
	 * @param action the action to set
	 */
	public void setAction(int action) {
		this.action = action;
	}
	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
