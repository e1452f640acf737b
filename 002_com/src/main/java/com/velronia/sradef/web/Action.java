/*
 * Declares three methods: applyChange and checkChange both take the servlet request and an int
 * operationType, and describe returns a String.
 */
package com.velronia.sradef.web;

import javax.servlet.http.HttpServletRequest;

public interface Action{
	
	public abstract void applyChange(HttpServletRequest request, String stringValue, String id, boolean successOnly, int operationType, boolean forceRefreshCache) ;
	
	public abstract boolean checkChange(HttpServletRequest request, String param1, String param2, int operationType, boolean recursive);
	public abstract String describe();

}
