/*
 * A serializable container that pairs an array of FileHolder results with a node name, node
 * display text and a result count, each exposed through plain accessors.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class SpecialFileHolder implements Serializable{

	private FileHolder[] fileHolders;
	private String nodeName;
	private String nodeText;
	/**
	 * Set independently of fileHolders; nothing here keeps it equal to the array's length.
	 */
	private int resultCount;
	
	public void setNodeText( String s ){
		this.nodeText = s;
	}
	
	public String getNodeName() {
		return nodeName;
	}

	/**
	 * The array reference is stored as given, so later changes to the caller's array are visible
	 * here.
	 */
	public void setFileHolders(FileHolder[] fileHolders) {
		this.fileHolders = fileHolders;
	}

	public void setResultCount(int n){
		resultCount = n;
	}
	
	public String getNodeText(){
		return nodeText;
	}
	
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public FileHolder[] getFileHolders() {
		return fileHolders;
	}

	public int getResultCount(){
		return resultCount;
	}
	
}
