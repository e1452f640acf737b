/*
 * Wraps Tomcat's DefaultServlet so that two checks, each switched on by a system property, may
 * redirect a request before any static resource is served. The first sends one exact lower-cased
 * servlet path to a URL taken from a property. The second asks AccessRouter to route the path and
 * redirects on status 1, or on status 2 after setting a session attribute. Otherwise normal
 * serving runs.
 */
package com.velronia.wefmanager.servlets;

import com.velronia.wefmanager.license2.AccessRouter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

public class RedirectingResourceServlet extends DefaultServlet {

	@Override
	protected void serveResource(HttpServletRequest request, HttpServletResponse response, boolean content, String inputEncoding) throws IOException, ServletException {
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			final String lowerCasePath = request.getServletPath().toLowerCase();
			if (lowerCasePath.equals(StringDecoder.decode(""))) {
				response.sendRedirect(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
				return;
			}
		}
		
		
		if (System.getProperty("", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
			
			String localPath = request.getServletPath();
			
			if (localPath.startsWith("")) { //$NON-NLS-1$
				localPath = localPath.substring(1);
			}


			int status = 0;
			// Statuses other than 1 and 2 fall through to normal serving.
			if ((status=AccessRouter.getRouter().route(localPath, request)) == 1) {
				response.sendRedirect(new StringBuilder(String.valueOf(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")))).append(StringDecoder.decode("")).append(localPath).toString());
				return;
			}
			else if (status == 2) {
				request.getSession().setAttribute("", StringDecoder.decode(""));  //$NON-NLS-1$
				response.sendRedirect(new StringBuilder(String.valueOf(System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")))).append(StringDecoder.decode("")).append(localPath).toString());
				return;
			}
			
		}

		// Each redirect returns early, so the response is never also written here.
		super.serveResource(request, response, content, inputEncoding);
	}

}
