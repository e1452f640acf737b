package com.velronia.sradef.web;

import com.velronia.sradef.util.SiteManager;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.velronia.sradef.filter.RequestFilter;

import unnamed.StringDecoder;

/**
 * Forwards requests to the page dispatcher, passing along the name of the requested page.
 */
public class ForwardServlet extends HttpServlet {
	
	@Override
	public void doPost( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		dispatch( req, resp);
	}	
	
	/** 
	 * Handles both GET and POST requests.
	 */
	protected void dispatch( HttpServletRequest req, HttpServletResponse resp) {

		if ( redirectIfNeeded( req, resp) ) return;		
		
	    RequestDispatcher rd = req.getRequestDispatcher( StringDecoder.decode( ""));
	    
	    // Apply the filter
	    RequestFilter.getInstance().filter( req);
	    
	    try { // Then perform the forward
			SiteManager.getInstance().logRequest( req);
			
			String pageName = getPageName( req);
		    
		    req.setAttribute( StringDecoder.decode( ""), pageName);
		    if ( System.getProperty( StringDecoder.decode( ""), "").equals( StringDecoder.decode( "")) ) {
		    	req.setAttribute( "", StringDecoder.decode( ""));
		    }
		    
			rd.forward( req, resp);
			
		} catch ( ServletException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		} catch ( IOException e) {
			LoggingFW.log( 40000, this, e.getMessage(), e);
		}
	}
	
	@Override
	public void destroy() {
	}

	/**
	 * Returns the name of the page served by this servlet, taken from the servlet path
	 * up to the delimiter.
	 * 
	 * @param req the servlet request
	 */
	protected String getPageName( HttpServletRequest req) {
		String pInfo = req.getServletPath().toLowerCase();
		String pageName;
		
		if ( pInfo.startsWith( "") ) {
			pInfo = pInfo.substring( 1);
		}		
		
		// Extract the resource
		int idx = pInfo.indexOf( getDelimiter());
		if ( idx == -1 ) return "";
		pageName = pInfo.substring( 0, idx);
		
		if ( pageName.equals( StringDecoder.decode( "")) ) pageName = StringDecoder.decode( "");
		
		return pageName;
	}

	/**
	 * Returns the delimiter that ends the page name in the servlet path.
	 * 
	 * @return The delimiter
	 */
	protected String getDelimiter() {
		return StringDecoder.decode( "");
	}
	
	/**
	 * Redirects a non-secure request if its host is listed in the secure redirect rules.
	 * 
	 * @param request the servlet request
	 * @param response the servlet response object
	 * 
	 * @return <code>true</code> if the request has been redirected, <code>false</code>otherwise
	 */
	protected boolean redirectIfNeeded( HttpServletRequest request, HttpServletResponse response) {
		
		String sHost = SiteManager.getHostName( request);
		if ( sHost == null ) return false;

		// Reload the host list if it is stale
		SecureRedirectRules.getInstance().refresh();
		if ( !request.isSecure() ) {
			if ( SecureRedirectRules.getInstance().containsValue( sHost) ) {
				String reqUrl = request.getRequestURL().toString();
				if ( reqUrl.toLowerCase().startsWith( StringDecoder.decode( "")) && 
						reqUrl.toLowerCase().endsWith( StringDecoder.decode( "")) ) {
					String r1 = StringDecoder.decode( "") + reqUrl.substring( StringDecoder.decode( "").length());
					if ( request.getQueryString() != null ) r1 += StringDecoder.decode( "") + request.getQueryString();
					response.setStatus( 302);
					response.setHeader( StringDecoder.decode( ""), r1);
					return true;
				}
			}
		}
		return false;
	}	

	@Override
	public void doGet( HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		dispatch( req, resp);
	}
}
