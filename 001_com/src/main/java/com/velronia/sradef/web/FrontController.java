package com.velronia.sradef.web;

import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.servlet.helper.AuthWorker;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.csrf.CaseInsensitiveSet;
import com.velronia.commons.guard.RequestGuard;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * Entry servlet that redirects to SSL when required, rejects requests on disabled ports
 * and hands the rest to the session's page router.
 */
@SuppressWarnings("serial")
public class FrontController extends HttpServlet {

	private static int requestCount = 0;
	
	private static final String LOG_NAME = "FrontController";

	public void init() throws ServletException {
	}

	public void destroy() {
	}
	
	public void doGet( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle( req, resp);
	}
	
	public void doPost( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		handle( req, resp);
	}
	
	public void doOptions( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		RequestGuard.getInstance().recordHit( ClientAddressResolver.getClientIp( req), 6);
		LoggingFW.logMessage( 10000, StringDecoder.decode( ""), 
			StringDecoder.decode( "") + ClientAddressResolver.getClientIp( req) + StringDecoder.decode( "") );
		resp.sendError( 501, StringDecoder.decode( ""));		
	}	
	
	public void doDelete( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		RequestGuard.getInstance().recordHit( ClientAddressResolver.getClientIp( req), 6);
		LoggingFW.logMessage( 10000, StringDecoder.decode( ""), 
			StringDecoder.decode( "") + ClientAddressResolver.getClientIp( req) + StringDecoder.decode( "") );
		resp.sendError( 501, StringDecoder.decode( ""));
	}
	
	public void doPut( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		RequestGuard.getInstance().recordHit( ClientAddressResolver.getClientIp( req), 6);
		LoggingFW.logMessage( 10000, StringDecoder.decode( ""), 
			StringDecoder.decode( "") + ClientAddressResolver.getClientIp( req) + StringDecoder.decode( "") );
		resp.sendError( 501, StringDecoder.decode( ""));
	}	
	
	public static int getRequestCount() {
		return requestCount;
	}
	
	/**
	 * Redirects the request to SSL, if necessary.
	 * 
	 * @param req
	 * @param resp
	 * @return <code>true</code> if the request has been redirected, <code>false</code> otherwise
	 */
	protected boolean redirectToSsl( HttpServletRequest req, HttpServletResponse resp) {
		
		URL url = null;
		try {
			url = new URL( req.getRequestURL().toString());
		} catch ( MalformedURLException e) {
			LoggingFW.logMessage( 40000, LOG_NAME, StringDecoder.decode( "") + e.getMessage());
			return false;
		}

		LoggingFW.logMessage( 10000, LOG_NAME, StringDecoder.decode( "") + url.getProtocol());
		
		if ( !url.getProtocol().equalsIgnoreCase( StringDecoder.decode( "")) ) return false;
		
		// If HTTPS is not enabled, then no need to redirect
		if ( AppConfig.getInstance().getIntValue( "httpPortSSL", 0) <= 0 ) return false;
		
		// Only redirect when the setting asks for it
		if ( !AppConfig.getInstance().getStringValue( StringDecoder.decode( ""), "false").equals( StringDecoder.decode( "")) ) {
			return false;
		}		
		
		String sUrl = buildSslRedirectUrl( req, resp, url);
		if ( sUrl == null ) return false;
		
		try {
			resp.sendRedirect( sUrl);
		} catch ( IOException e) {
			LoggingFW.logMessage( 40000, this, StringDecoder.decode( "") + e.getMessage());
			return false;
		}

		return true;
	}	

	/**
	 * Rejects requests on ports disabled through system properties, unless the client host
	 * header names a whitelisted host.
	 * 
	 * @return <code>true</code> if the request has been rejected, <code>false</code> otherwise
	 */
	private boolean rejectBlockedPort( HttpServletRequest req, HttpServletResponse resp) {
		
		int serverPort = req.getServerPort();
		
		// Now check to see if we are not supposed to serve the request for this port
		boolean reject = false;
		
		if ( System.getProperty( StringDecoder.decode( ""), "false").equals( StringDecoder.decode( "")) &&
				AppConfig.getInstance().getIntValue( "httpPort", -100) == serverPort ) {
			reject = true;
		}
		
		if ( System.getProperty( StringDecoder.decode( ""), "false").equals( StringDecoder.decode( "")) &&
				AppConfig.getInstance().getIntValue( "httpPort2", -100) == serverPort ) {
			reject = true;
		}

		if ( System.getProperty( StringDecoder.decode( ""), "false").equals( StringDecoder.decode( "")) &&
				AppConfig.getInstance().getIntValue( "httpPortSSL", -100) == serverPort ) {
			reject = true;
		}

		if ( reject ) { // Check whitelisting of hosts before we reject the request on that port
			String clientHostName = req.getHeader( StringDecoder.decode( ""));
			if ( clientHostName != null && CaseInsensitiveSet.getInstance().containsValue( clientHostName) ) {
				return false;
			}
			try {
				LoggingFW.logMessage( 30000, this, StringDecoder.decode( "") + serverPort + StringDecoder.decode( "") + 
					ClientAddressResolver.getClientIp( req));
				resp.sendError( HttpServletResponse.SC_FORBIDDEN, StringDecoder.decode( ""));
			} catch ( IOException e) {
				// Do nothing
			}			
			return true;
		}
		
		return reject;
	}
		
	/**
	 * Logs the parameters of the current request along with its character encoding.
	 * @param req
	 */
	private void logParameters( HttpServletRequest req) {
		
		String enc = req.getCharacterEncoding();
		
		for ( Enumeration<?> enu = req.getParameterNames(); enu.hasMoreElements(); ) {
			String k = (String) enu.nextElement();
			String v = req.getParameter( k);
			if ( LoggingFW.isEnabled( LOG_NAME)) LoggingFW.logMessage( 10000, LOG_NAME, k + StringDecoder.decode( "") + v + StringDecoder.decode( "") + ( enc == null ? StringDecoder.decode( "") : enc));
		}
	}
	
	/**
	 * Logs all the attributes currently associated with the session	 
	 */
	@SuppressWarnings({ "rawtypes" })
	private void logSessionAttributes( HttpServletRequest req) {
		
		if ( !LoggingFW.isEnabled( this) ) return;
		
		for ( Enumeration e1 = req.getSession().getAttributeNames(); e1.hasMoreElements(); ) {
			String name = (String) e1.nextElement();
			LoggingFW.logMessage( 10000, LOG_NAME, StringDecoder.decode( "") + name);
		}
	}
	
	/**
	 * Handles both GET and POST requests
	 */
	private void handle( HttpServletRequest req, HttpServletResponse resp) {
		
		if ( redirectToSsl( req, resp) ) {			
			return;
		}
		
		// Make sure blocked ports are not served via this application
		if ( rejectBlockedPort( req, resp) ) return;

		boolean sessionCookieCreated = false;
		
		AuthWorker pageRouter;
		// Critical section where the request count is incremented and the session's page router is looked up or created
		synchronized ( mutex ) {

			requestCount++;
			logSessionAttributes( req);
			logParameters( req);
			if ( ( pageRouter = (AuthWorker) req.getSession().getAttribute( StringDecoder.decode( "")) ) == null ) {
				pageRouter = new AuthWorker( this);
				LoggingFW.logMessage( 10000, LOG_NAME, StringDecoder.decode( "") + pageRouter.getClass().getName());
				sessionCookieCreated = true;
			}
			req.getSession().setAttribute( StringDecoder.decode( ""), pageRouter);
		}
		
		SiteManager.getInstance().logRequest( req);
		
		req.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
		// And then process the forwarded request
		pageRouter.logParameters( req, resp);
		
		if ( sessionCookieCreated ) {
			LoggingFW.logMessage( 10000, LOG_NAME, StringDecoder.decode( ""));
		}
	}
	
	/**
	 * Returns the URL to which a request is redirected for SSL. The port is left out when
	 * the SSL port is 443.
	 * 
	 * @param req the servlet request
	 * @param resp the servlet response
	 * @param url the URL of the original request
	 */
	private String buildSslRedirectUrl( HttpServletRequest req, HttpServletResponse resp, URL url) {
		
        // For the standard port, do not use it in the URL
		String sPort = "";
		int nio_port = AppConfig.getInstance().getIntValue( "httpPortSSL", 0); 
		if ( nio_port != 443 ) { // If the port is non-standard, then use it in the URL
			sPort = StringDecoder.decode( "") + AppConfig.getInstance().getLongValue( "httpPortSSL");
		}

		String qStr = "";
		if ( req.getQueryString() != null ) 
			qStr = StringDecoder.decode( "") + req.getQueryString();
		String host = AppConfig.getInstance().getStringValue( StringDecoder.decode( ""), url.getHost());
		String sUrl = StringDecoder.decode( "") + host + sPort + url.getPath() + qStr;
        LoggingFW.logMessage( 10000, LOG_NAME, StringDecoder.decode( "") + sUrl);

        return sUrl;
	}
	
	private String mutex = "workerMutex";
}
