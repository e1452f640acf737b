/*
 * Reads one request parameter and prints it to standard output four ways: raw, URL-encoded,
 * URL-decoded again, and HTML-unescaped. The handle method runs the base handler first and sets
 * two fixed request attributes, then forwards to a JSP.
 */
package com.velronia.wefmanager.actions;

import com.velronia.wefmanager.handler.SynaManHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class EscapeTestPage extends SynaManHandler {
	
	@Override
	public boolean handle(){
		super.handle();

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		String t3 = request.getParameter(StringDecoder.decode(""));

		try {
			System.out.println(t3);
			String xx = URLEncoder.encode(t3, "");
			System.out.println(xx);

			String xy = URLDecoder.decode(xx, "");
			System.out.println(xy);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	    // Unescapes the raw parameter rather than the round-tripped value, so the URL steps above
	    // do not affect this output.
	    String unescapeHtml = StringEscapeUtils.unescapeHtml(t3);
	    System.out.println(unescapeHtml);
	    
		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}
}
