/*
 * Serves static resources through Tomcat's DefaultServlet, with a redirect step in front.
 * serveResource first redirects one fixed servlet path. Otherwise it filters the request and asks
 * getTemplatedContent for a redirect target for a missing resource, built from a pointer resource.
 * If there is none, it optionally sets a response header and lets the superclass serve the file.
 * The overridden getRelativePath feeds both the superclass and getTemplatedContent, so its
 * host-based rewriting applies to both. DELETE, OPTIONS and PUT record a hit for the client and
 * answer 501.
 */
package com.velronia.sradef.web;

import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.filter.RequestFilter;
import com.velronia.commons.guard.RequestGuard;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.WebResource;
import org.apache.catalina.servlets.DefaultServlet;

import unnamed.StringDecoder;

/**
 * Default servlet that redirects requests for missing templated resources and rejects
 * DELETE, OPTIONS and PUT requests.
 */
public class ResourceServlet extends DefaultServlet {
	
	public static final String EMPTY_PATH = "";

	/**
	 * Returns the redirect target for a missing templated resource, built from the content
	 * of its pointer resource.
	 * 
	 * @param request the servlet request
	 * 
	 * @return the redirect target for a pointer based resource;
	 * 		   <code>null</code> for other resources.
	 */
	protected String getTemplatedContent( HttpServletRequest request) {
		// Calls the overridden getRelativePath, so in host-based mode the split runs on the
		// rewritten path.
		String templatePath = getRelativePath( request, true);
		String[] parts = null;
		try {
			parts = FileUtil2.splitPath( templatePath);
			// The first three segments name the pointer resource and at least one more segment
			// must remain. For example, five parts a, b, c, d, e use a, b, c for the pointer and
			// join d and e.
			if ( parts == null  || parts.length < 4 ) return null;
			WebResource res = resources.getResource( templatePath);
			// Only missing resources are redirected; an existing one is served normally.
			if ( res.exists() ) return null;
			String resourceType = parts[2];
			if ( !( resourceType.equals( "") || resourceType.equals( StringDecoder.decode( ""))) ) return null;
			// Look for the pointer file
			String fName = "" + parts[0] + "" + parts[1] + "" + parts[2] + "" + "";
			res = resources.getResource( fName);
			if ( res.exists() ) {
				// Trimming keeps a trailing newline in the pointer file out of the redirect URL.
				String templateContent = new String( res.getContent(), StandardCharsets.UTF_8).trim();
				// Join the remaining path parts
				StringBuffer newFilePath = new StringBuffer();
				// k always equals i, so this appends parts[3] onward in order, with the separator
				// placed only between segments.
				for ( int i = 3, k = i; i < parts.length; i++ ) {
					if ( newFilePath.length() > 0 ) newFilePath.append( "");
					newFilePath.append( parts[k++]);
				}
				// String.replace substitutes every occurrence of the placeholder, not just the
				// first.
				return templateContent.replace( StringDecoder.decode( ""), newFilePath.toString());
			}
		} catch ( Throwable e) {
			// Any failure is logged and the method falls through to null, so the request is served
			// without a redirect.
			LoggingFW.logMessage( 40000, this, StringDecoder.decode( "") + e.getMessage());
		}
		return null;
	}
	
	/**
	 * Rejects DELETE requests.
	 */
	@Override
	public void doDelete( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		// The hit is recorded against the client IP before the 501 is sent.
		RequestGuard.getInstance().recordHit( ClientAddressResolver.getClientIp( request), 6);
		LoggingFW.logMessage( 10000, StringDecoder.decode( ""), 
			StringDecoder.decode( "") + ClientAddressResolver.getClientIp( request) + StringDecoder.decode( "") );
		response.sendError( 501, StringDecoder.decode( ""));
	}	

	/**
	 * Returns the relative path associated with this servlet request.
	 * 
	 * @param request The servlet request we are processing
	 * @param allowEmptyPath <code>true</code> if the servlet supports serving resource roots
	 * @return the relative path
	 */
	@Override
	protected String getRelativePath( HttpServletRequest request, boolean allowEmptyPath) {
		
		// Outside host-based mode the superclass path is used unchanged.
		if ( !StaticConfig.getInstance().isHostBased() ) {
			return super.getRelativePath( request, allowEmptyPath);
		}

		String ret = super.getRelativePath( request, allowEmptyPath);
		
		// Only the first matching branch applies. A prefix match swaps the prefix for the site's
		// resource or download URL for this request and keeps the rest of the path.
		if ( ret.startsWith( "") ) {
			String relPath = ret.substring( "".length());
			ret = "" + SiteManager.getInstance().getResourcesUrl( request) + relPath;	
		} else if ( ret.startsWith( "") ) {
			String relPath = ret.substring( "".length());
			ret = "" + SiteManager.getInstance().getDownloadUrl( request) + relPath;	
		} else if ( ret.toLowerCase().endsWith( StringDecoder.decode( "")) ) {
			ret = "" + SiteManager.getInstance().getContextPath( request) + StringDecoder.decode( "");	
		}

		return ret;
	}
	
	/**
	 * Rejects OPTIONS requests.
	 */
	@Override
	public void doOptions( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		RequestGuard.getInstance().recordHit( ClientAddressResolver.getClientIp( request), 6);
		LoggingFW.logMessage( 10000, StringDecoder.decode( ""), 
			StringDecoder.decode( "") + ClientAddressResolver.getClientIp( request) + StringDecoder.decode( "") );
		response.sendError( 501, StringDecoder.decode( ""));		
	}
	
	/**
	 * Rejects PUT requests.
	 */
	@Override
	public void doPut( HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		RequestGuard.getInstance().recordHit( ClientAddressResolver.getClientIp( request), 6);
		LoggingFW.logMessage( 10000, StringDecoder.decode( ""), 
			StringDecoder.decode( "") + ClientAddressResolver.getClientIp( request) + StringDecoder.decode( "") );
		response.sendError( 501, StringDecoder.decode( ""));
	}
	
	/**
	 * @see org.apache.catalina.servlets.DefaultServlet#serveResource(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, boolean, java.lang.String)
	 */
	@Override
	protected void serveResource( HttpServletRequest request, HttpServletResponse response, boolean content, String inclusion) throws IOException, ServletException {


		// Lower-casing makes the comparison below case-insensitive.
		String requestPath = request.getServletPath().toLowerCase();
		String url = null;
		
		if ( requestPath != null && requestPath.equals( StringDecoder.decode( "")) ) {
			// This redirect returns before the filter runs.
			response.sendRedirect( StringDecoder.decode( ""));
			return;
			
		} else {
			RequestFilter.getInstance().filter( request);
			// A templated redirect takes precedence over serving the file.
			if ( ( url = getTemplatedContent( request)) != null ) {
				response.sendRedirect( url);
				
				return;
			} else if ( ((String) request.getSession().getAttribute( "")) != null ) {
				response.setHeader( StringDecoder.decode( ""), StringDecoder.decode( ""));
				LoggingFW.logMessage( 10000, this, StringDecoder.decode( "") + request.getRequestURI());
			}
		}
		
		// Reached only when neither redirect above was sent.
		super.serveResource( request, response, content, inclusion);
		
	}	
}
