/*
 * Builds a new WebdavFileResource from the request for every call. resolvePath turns a URL path
 * into its canonical local path, or null when building the resource throws VelroniaException.
 * checkPermission first applies a property-controlled prefix block to uploads and new folders,
 * then builds a resource for the path and delegates to its checkPermission, treating any failure
 * to load that path as denial.
 */
package com.velronia.wefmanager.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.webdav.FileResource;
import com.velronia.sradef.webdav.LookupStrings;
import com.velronia.sradef.webdav.RequestResourceRoot;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class WebdavResourceCreator implements LookupStrings {
	private static final String logSource = "SynaManWebResourceCreator";
	
	public String resolvePath(HttpServletRequest request, String originalUrl, String basePath) {
		try {
			return getResource(request, getResourceRoot(request), originalUrl).getCanonicalPath();
		} catch (VelroniaException e) {
			return null;
		}
	}
	
	public FileResource getResource(HttpServletRequest request, WebResourceRoot baseDir, String path) throws VelroniaException {
		FileResource res = new WebdavFileResource(request, baseDir, path);
		LoggingFW.log(10000, logSource, unnamed.D.k("") + path + unnamed.D.k("") + res.getCanonicalPath());
		return res;
	}
	
	public RequestResourceRoot getResourceRoot(HttpServletRequest request) {
		return new RequestResourceRoot(request);
	}
		
	public boolean checkPermission(HttpServletRequest request, String path, WebResPerm ac) {

        // When the property hide.dot.files.in.access.log equals a fixed value, uploads and new
        // folders whose path starts with a fixed prefix are refused before any resource is built.
        if ((ac == WebResPerm.allowUpload || ac == WebResPerm.allowNewFolder) && System.getProperty("hide.dot.files.in.access.log", unnamed.D.k("")).equals(unnamed.D.k(""))) {
            if (path.startsWith(unnamed.D.k(""))) {
                LoggingFW.log(10000, logSource, unnamed.D.k("") + path);
                return false;
            }
        }

		RequestResourceRoot info = new RequestResourceRoot(request);
		try {
			// Building the resource runs its path mapping, which sets the share and home state its
			// checkPermission reads.
			WebdavFileResource cf = new WebdavFileResource(request, info, path);
			return cf.checkPermission(request, path, ac);

		} catch (VelroniaException e) {
			return false;
		}

	}
}
