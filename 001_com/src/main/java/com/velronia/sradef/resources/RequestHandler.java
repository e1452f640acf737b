package com.velronia.sradef.resources;

import com.velronia.commons.exception.VelroniaException;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

/**
 * Defines the methods that a request handler implements.
 */
public interface RequestHandler {

	/**
	 * Returns the information for the given request.
	 * 
	 * @param request		The request
	 * @return				The request information
	 */
	public RequestResourceRoot getRequestInfo(HttpServletRequest request);

	/**
	 * Determines if the caller is authorized to request the given resource.
	 * 
	 * @param request			The http servlet request
	 * @param resourcePath		The path of the requested resource
	 * @param callback			The access callback
	 * @return					<code>true</code> if the requested resource is accessible by the caller, <code>false</code> if not 
	 */
	public boolean authorize(HttpServletRequest request, String resourcePath, AccessCallback callback);

	/**
	 * Translates the given URL for the request.
	 * 
	 * @param request		The http servlet request
	 * @param url			The URL to translate
	 * @param key			The key
	 * @return				The translated URL
	 */
	public String translateUrl(HttpServletRequest request, String url, String key);

	/**
	 * Locates the resource for the relative path in the given context.
	 * 
	 * @param request			The servlet requests
	 * @param context			The web resource root (context)
	 * @param relPath			The relative path of the resources
	 * @return					The file resource
	 */
	public FileResource findResource(HttpServletRequest request, WebResourceRoot context, String relPath) 
			throws VelroniaException;
}
