package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHelper;

import unnamed.StringDecoder;

/**
 * This class shows the JSP named in the request.
 */
public class DisplayJspFile extends RequestHelper {
	
	@Override
	public boolean handle ()  {
		
		String jspPage = request.getParameter(StringDecoder.decode(""));  // The name of the JSP to view
		
		// If no page is given, or it leaves the folder of the views, then show an error
		if ( jspPage == null || jspPage.length() == 0 || jspPage.startsWith("/") || jspPage.contains("..")) {
			
			displayError(StringDecoder.decode("") , StringDecoder.decode(""));			
			return true;
		}
		
		if ( jspPage.endsWith(StringDecoder.decode("")) ) {
			dispatchToJsp(jspPage);
		}else {
			dispatchToJsp(jspPage+StringDecoder.decode(""));
		}
		
		return true;
	}
}
