package com.velronia.wefmanager.actions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class EscapeTestPage extends BaseDiagnosticServlet {
	
	@Override
	public boolean execute(){
		super.execute();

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

	    String unescapeHtml = StringEscapeUtils.unescapeHtml(t3);
	    System.out.println(unescapeHtml);
	    
		redirectTo(StringDecoder.decode(""));
		return true;
	}
}
