package com.velronia.e.files;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxofd.client.OpenFileDlgService;

import text.StringDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * This servlet returns the listing of folders on demand to support the folder browsing functionality. 
 * The target must be a local file system.
 */
@SuppressWarnings("serial")
public class FileBrowserServlet extends RemoteServiceServlet implements OpenFileDlgService {

	@Override
	public String[] getFolderNames(final String f) {
		return FileBrowser.getInstance().listDirectories(getThreadLocalRequest(), f);
	}

	@Override
	public String getFileSeparator() {
		return System.getProperty(StringDecoder.decode(""));
	}

	@Override
	public String[] getRootNames() {
		return FileBrowser.getInstance().listRoots(getThreadLocalRequest());
	}

	@Override
	public String[] getFileNames(final String dir, final String pattern) {
		return FileBrowser.getInstance().listFilesFiltered(getThreadLocalRequest(), dir, pattern);
	}

	/**
	 * When the request URL does not start with the module base URL, the serialization policy is looked up 
	 * relative to the folder of the request URL instead.
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest request, String moduleBaseURL, String strongName) {
		String rurl = request.getRequestURL().toString();
		String ctx = System.getProperty(StringDecoder.decode(""), "");
		if (!ctx.equals(StringDecoder.decode("")) && !rurl.toLowerCase().startsWith(moduleBaseURL)) {
			// keep everything up to and including the last '/'
			int i = rurl.lastIndexOf('/');
			if (i < rurl.length()) {
				rurl = rurl.substring(0, i + 1);
			}
			return super.doGetSerializationPolicy(request, rurl, strongName);
		}
		return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
	}
}
