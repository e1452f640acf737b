package com.velronia.sradef.resources;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.ClientAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

/**
 * 
 * Creates and checks resources for incoming requests by passing them
 * on to the configured RequestHandler.
 */
public class ResourceFactory {

	// The handler which does the actual work
	private RequestHandler	delegate;
	

	private static ResourceFactory instance = null;

	public static ResourceFactory getInstance() {
		if ( instance == null )
			instance = new ResourceFactory();
		return instance;
	}

	/**
	 * Returns a FileResource based upon the incoming request and the desired path.
	 */
	public FileResource createResource(HttpServletRequest req, WebResourceRoot root, String path) throws VelroniaException {
		return delegate.findResource(req, root, path);
	}
	
	
	/**
	 * A general purpose method to decide whether to allow or to block the incoming
	 * resource request.
	 */
	public boolean acceptsResource(HttpServletRequest req, String path, AccessCallback cb) {
		return delegate.authorize(req, path, cb);
	}
	
	/**
	 * Returns the path to use for this query, as translated by the delegate
	 * using the client address.
	 *  
	 * @param req The incoming request
	 * @param path The original path which was sent by the client
	 * @return The translated path
	 */
	public String resolvePath(HttpServletRequest req, String path) {
		return delegate.translateUrl(req, path, ClientAddress.getClientAddress(req));
	}
	
	public RequestResourceRoot getRoot(HttpServletRequest req) {
		return delegate.getRequestInfo(req);
	}


	public void setDelegate(RequestHandler delegate) {
		this.delegate = delegate;
	}
	private ResourceFactory() { }
}
