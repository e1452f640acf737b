/*
 * Serializable holder for a paste operation's overall state code (meant to be one of the STAT_
 * constants), an array of per-file options that can be looked up by name, and a server message
 * text that can be replaced or built up line by line.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class PasteOptions implements Serializable {

	//
	// Possible values of fileState
	//
	public final static int STAT_INITIAL_STATE = 0;
	public final static int STAT_EVERYTHING_OK = 1;
	public final static int STAT_ASK_USER = 2;
	public final static int STAT_ERROR = 3;

	/**
	 * Starts at STAT_INITIAL_STATE, but setFileState accepts any int, so only callers keep it
	 * within the STAT_ values.
	 */
	private int fileState = STAT_INITIAL_STATE;
	private PasteOptionsForOneFile[] files;
	private String messageFromServer="";
	
	/**
	 * Joins each new message to the existing text with CRLF. Because the field starts as an empty
	 * string, the first append gives "\r\n" plus msg. msg is stored as is only after
	 * setMessageFromServer(null).
	 */
	public void appendMessageFromServer(String msg){
		if (messageFromServer==null){
			messageFromServer = msg;
			return;
		}
		messageFromServer+="\r\n"+msg;
		return;
	}
	
	public String getMessageFromServer(){
		return messageFromServer;
	}
	
	/**
	 * @return the fileState
	 */
	public int getFileState() {
		return fileState;
	}
	
	/**
	 * @param fileState the fileState to set
	 */
	public void setFileState(int fileState) {
		this.fileState = fileState;
	}
	
	
	/**
	 * @return the files
	 */
	public PasteOptionsForOneFile[] getFiles() {
		return files;
	}

	/**
	 * @param files the files to set
	 */
	public void setFiles(PasteOptionsForOneFile[] files) {
		this.files = files;
	}
	
	/**
	 * Linear, case-sensitive search that returns the first entry whose name equals fileName, or
	 * null if none does. The array and each entry's name must be non-null, since both are
	 * dereferenced.
	 */
	public PasteOptionsForOneFile getFile(String fileName){
		for (int i=0;i<files.length;i++){
			if(files[i].getFileName().equals(fileName))
				return files[i];
		}
		return null;
	}

	public void setMessageFromServer(String msg){
		this.messageFromServer = msg;
	}
}
