package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class RootNodeUserObject implements Serializable{
	public static final int NT_MOUNTING_POINT = 1;
	public static final int NT_CUSTOM = 2;
	
	/**
	 * Either a mounting point OR a custom path.
	 */
	public int nodeType = NT_MOUNTING_POINT;
	
	/**
	 * Simple name of the node
	 */
	public String nodeName;
	
	/**
	 * Path that will be used to start search. It can either be a mounting point or some 
	 * deeper level path. 
	 */
	public String searchStartingPath;
}
