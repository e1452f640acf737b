package com.velronia.wefmanager.webdav;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.resources.AccessCallback;
import com.velronia.sradef.resources.FileResource;
import com.velronia.sradef.resources.RequestHandler;
import com.velronia.sradef.resources.RequestResourceRoot;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.WebResourceRoot;

public class WebdavResourceCreator implements RequestHandler {
	private static final String logSource = "SynaManWebResourceCreator";
	
	public String translateUrl(HttpServletRequest request, String originalUrl, String basePath) {
		String token  = originalUrl;
		String pass = UserRegistry.getInstance().getPassword(token);
		return pass;
	}
	
	public FileResource findResource(HttpServletRequest request, WebResourceRoot baseDir, String path) throws VelroniaException {
		FileResource res = new WebdavFileResource(request, baseDir, path);
		LoggingFW.log(10000, logSource, unnamed.D.k("") + path + unnamed.D.k("") + res.getCanonicalPath());
		return res;
	}
	
	public RequestResourceRoot getRequestInfo(HttpServletRequest request) {
		return new RequestResourceRoot(request);
	}
		
	public boolean authorize(HttpServletRequest request, String path, AccessCallback ac) {

        if (ac == AccessCallback.CREATE && System.getProperty("hide.dot.files.in.access.log", unnamed.D.k("")).equals(unnamed.D.k(""))) {
            if (path.startsWith(unnamed.D.k(""))) {
                LoggingFW.log(10000, logSource, unnamed.D.k("") + path);
                return false;
            }
        }

		RequestResourceRoot info = new RequestResourceRoot(request);
		try {
			WebdavFileResource cf = new WebdavFileResource(request, info, path);
			return cf.checkPermission(request, path, ac);

		} catch (VelroniaException e) {
			return false;
		}

	}
}
