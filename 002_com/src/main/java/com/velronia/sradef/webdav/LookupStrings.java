/*
 * Contract for the component that gives the WebDAV servlet a per-request view of the stored files.
 * It supplies the resource root for a request, checks a path against a right, translates URLs and
 * looks up a resource within a web resource root.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.exception.VelroniaException;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

/**
 * Defines the methods that a request handler implements.
 */
public interface LookupStrings {

	/** The rights a request may need on a resource. */
	enum WebResPerm {
		/**
		 * The WebDAV servlet in this package asks for these rights: PUT needs upload, MKCOL new
		 * folder, DELETE delete, MOVE rename, COPY copy-paste, and GET download. A MOVE or COPY
		 * destination also needs copy-paste.
		 */
		allowDownload, allowUpload, allowDelete, allowRename, allowCopyPaste, allowNewFolder, allowZipUnzip
	}

	/**
	 * Returns the information for the given request.
	 * 
	 * @param request		The request
	 * @return				The request information
	 */
	public RequestResourceRoot getResourceRoot(HttpServletRequest request);

	/**
	 * Determines if the caller is authorized to request the given resource.
	 * 
	 * @param request			The http servlet request
	 * @param resourcePath		The path of the requested resource
	 * @param perm				The right needed
	 * @return					<code>true</code> if the requested resource is accessible by the caller, <code>false</code> if not 
	 */
	public boolean checkPermission(HttpServletRequest request, String resourcePath, WebResPerm perm);

	/**
	 * Translates the given URL for the request.
	 * 
	 * @param request		The http servlet request
	 * @param url			The URL to translate
	 * @param key			The key
	 * @return				The translated URL
	 */
	public String resolvePath(HttpServletRequest request, String url, String key);

	/**
	 * Locates the resource for the relative path in the given context.
	 * 
	 * @param request			The servlet requests
	 * @param context			The web resource root (context)
	 * @param relPath			The relative path of the resources
	 * @return					The file resource
	 */
	public FileResource getResource(HttpServletRequest request, WebResourceRoot context, String relPath) 
			throws VelroniaException;
}
