/*
 * Serves a browser upload client's remote calls. Each call finds the caller's HTTP session id and
 * either passes file actions to the shared SessionRegistry or builds a reply object from registry
 * data, system properties and session attributes. The static fields set through the setters are
 * shared by every instance and thread, and getUploadRequest reads them, so they should be set
 * before requests arrive. doGetSerializationPolicy can swap the client-sent module base URL for
 * one taken from the request URL.
 */
package com.velronia.web.servlet;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.fileupload.FileUploadService;
import com.velronia.fileupload.UploadInfo;
import com.velronia.fileupload.UploadRequest;
import com.velronia.core.upload.SessionRegistry;
import com.velronia.core.upload.ShareSession;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.license2.CsrfTokenManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Servlet for implementing FileUploadService.
 */
public class ShareRpcServlet extends RemoteServiceServlet implements
		FileUploadService, QuickShareKeys {

	/**
	 * Shared by all instances. Each stays empty until its static setter runs, and getUploadRequest
	 * puts the base URL in front of it.
	 */
	private static String	appVersion		= "";
	private static String	appUrl			= "";
	private static String	appBuild		= "";
	public static final String	EMPTY_STRING	= "";

	
	/**
	 * Build an UploadInfo object that describes the file that was uploaded.
	 */
	private UploadInfo buildSessionInfo(HttpServletRequest request) {
		
		UploadInfo argUploadInfo = new UploadInfo();
		ShareSession sessionObj;

		double size = 0;
		String sessionId = request.getSession().getId();
		// The registry is keyed by session id. With no entry, the else branch fills every field
		// with fixed defaults and size 0, so callers always get a non-null object.
		if ( (sessionObj = SessionRegistry.getInstance().getSession(sessionId)) != null) {
			size = sessionObj.getSize();
			// Only the file name and the error text go through FileUtils.sanitize; the other
			// session values are copied as they are.
			argUploadInfo.setType(FileUtils.sanitize(sessionObj.getFileName()));
			argUploadInfo.setMimeType(sessionObj.getMimeType());
			argUploadInfo.setSize(size);
			argUploadInfo.setName(FileUtils.formatSize(size));
			argUploadInfo.setError(FileUtils.sanitize(sessionObj.getError()));
			argUploadInfo.setUrl(sessionObj.getUrl());
			argUploadInfo.setMessage(sessionObj.getMessage());
			argUploadInfo.setPath(sessionObj.getPath());
		} else {
			argUploadInfo.setType(StringDecoder.decode(""));
			argUploadInfo.setMimeType("");
			argUploadInfo.setSize(0);
			argUploadInfo.setName(StringDecoder.decode(""));
			argUploadInfo.setError("");
			argUploadInfo.setUrl("");
			argUploadInfo.setMessage("");
			argUploadInfo.setPath(StringDecoder.decode(""));
		}
		return argUploadInfo;
	}

	public static void setAppUrl(String argAppUrl) {
		appUrl = argAppUrl;
	}

	/**
	 * @see com.velronia.fileupload.FileUploadService#deleteFiles(java.util.List, java.lang.String)
	 */
	@Override
	public void deleteFiles(List<String> argKeys, String argPath) {
		// The session id picks the registry entry. The keys and path go on to the registry
		// unchanged.
		String sessionId = getThreadLocalRequest().getSession().getId();
		
		SessionRegistry.getInstance().deleteFiles(sessionId, argKeys, argPath);
	}

	/**
	 * @see com.velronia.fileupload.FileUploadService#uploadFile(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void uploadFile(String argSourceName, String argTargetName, String path) { 
		String sessionId = getThreadLocalRequest().getSession().getId();
		SessionRegistry.getInstance().attachFile(sessionId, path);
	}
	

	/**
	 * Manage the module base url that we receive from user's browser
	 * 
	 * We use the request's URL to figure out where is the path to our module.
	 * 
	 * @param argRequest
	 * @param argModuleBaseURL
	 * @param argStrongName
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy(HttpServletRequest argRequest,
			String argModuleBaseURL, String argStrongName) {

		String foundModuleBaseURL = argRequest.getRequestURL().toString();
		String moduleBaseURL = System.getProperty(StringDecoder.decode(""), "");
		// The parent lookup is used unchanged when the property holds the marker value, or when
		// the lowercased request URL starts with the client-sent base URL. Only the request URL is
		// lowercased.
		if (moduleBaseURL.equals(StringDecoder.decode("")) || foundModuleBaseURL.toLowerCase().startsWith(argModuleBaseURL)) {
			return super.doGetSerializationPolicy(argRequest, argModuleBaseURL, argStrongName);
		}
		
		int lastPos = foundModuleBaseURL.lastIndexOf('/');
		if (lastPos < foundModuleBaseURL.length()) {
			foundModuleBaseURL = foundModuleBaseURL.substring(0, lastPos + 1);
		}
		
		SerializationPolicy returnVal = super.doGetSerializationPolicy(argRequest, foundModuleBaseURL, argStrongName);
		// Logs the client-sent base URL, the one used instead, and the full request URL.
		LoggingFW.log(10000, this, StringDecoder.decode("") + argModuleBaseURL + StringDecoder.decode("") + foundModuleBaseURL + StringDecoder.decode("") + argRequest.getRequestURL().toString());

		return returnVal;
	}
	
	/**
	 * Let us describe the request for debugging purpose
	 * 
	 * @param argMsg
	 */
	public String describeRequest(String argMsg) {
		String serverAPI = getServletContext().getServerInfo();
		String agent = getThreadLocalRequest().getHeader( StringDecoder.decode(""));
		
		// Joins the message, the container's server info and the header value with fixed
		// separators.
		String tmp = StringDecoder.decode("") + argMsg + StringDecoder.decode("") + serverAPI + StringDecoder.decode("") + agent;
		return tmp;
	}
	
	/**
	 * @see com.velronia.fileupload.FileUploadService#getUploadInfo()
	 */
	@Override
	public UploadInfo getUploadInfo() {
		UploadInfo argUploadInfo = buildSessionInfo(getThreadLocalRequest());
		
		return argUploadInfo;
	}

	/**
	 * @see com.velronia.fileupload.FileUploadService#getUploadRequest()
	 */
	@Override
	public UploadRequest getUploadRequest() {
		String baseUrl = "";					// The full base url

		//
		// When the request carries the header, the base url is taken from the system
		// properties, unless the property holds the value that means "no base url"
		//
		String host;
		// baseUrl stays empty unless the header is present and non-empty. It then comes from a
		// system property with a default, and is reset to empty when it equals the marker value,
		// ignoring case.
		if ( (host = getThreadLocalRequest().getHeader( StringDecoder.decode("") )) != null && host.length() > 0) {
			baseUrl = System.getProperty( "", StringDecoder.decode(""));
			if (baseUrl != null && baseUrl.equalsIgnoreCase( StringDecoder.decode("")))
				baseUrl = "";
		} 

		// overwrite is true only when the property, or its default, equals the compared value,
		// ignoring case.
		boolean overwrite = System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ).equalsIgnoreCase( StringDecoder.decode(""));
		
		String basePath = baseUrl + appVersion;
		UploadRequest argUploadRequest = new UploadRequest();
		argUploadRequest.setBasePath(basePath);
		argUploadRequest.setComment(baseUrl + appBuild);
		argUploadRequest.setUrl(baseUrl + appUrl);
		argUploadRequest.setOverwrite(overwrite);
		
		argUploadRequest.setContentType(System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")));	
		argUploadRequest.setOwner(System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")));
		argUploadRequest.setDescription(System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")));
		argUploadRequest.setEnabled(System.getProperty( StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase( StringDecoder.decode("")));
		argUploadRequest.setFileName(StringDecoder.decode(""));
		
		// The two session checks run in order, so the first attribute found wins. Both branches
		// force overwrite on. The first turns enabled off and the second turns it on, replacing
		// the values read from properties above.
		if (getThreadLocalRequest().getSession().getAttribute( "" ) != null) {
			
			argUploadRequest.setFolder(StringDecoder.decode(""));
			
			argUploadRequest.setEnabled(false);
			argUploadRequest.setOverwrite(true);
			
		} else if (getThreadLocalRequest().getSession().getAttribute( "" ) != null) {
			
			argUploadRequest.setFolder(StringDecoder.decode(""));
			
			argUploadRequest.setEnabled(true);
			argUploadRequest.setOverwrite(true);
			
		} else {
			argUploadRequest.setFolder(StringDecoder.decode(""));
		}
		
		// The suffix is this session's key from CsrfTokenManager, turned into a string through the
		// StringBuilder.
		StringBuilder buf = new StringBuilder().append( CsrfTokenManager.getInstance().getSessionKey(getThreadLocalRequest().getSession()) );
		argUploadRequest.setSuffix(buf.toString());
		
		return argUploadRequest;
	}
	
	/**
	 * Static and unsynchronized: a new value changes every later getUploadRequest result for all
	 * sessions.
	 */
	public static void setAppVersion(String argVersion) {
		appVersion = argVersion;
	}
	public static void setAppBuild(String argBuild) {
		appBuild = argBuild;
	}
}
