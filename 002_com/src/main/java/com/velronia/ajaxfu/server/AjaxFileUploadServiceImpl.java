/*
 * A GWT RPC servlet behind the upload widget. It reports the progress of the caller's session from
 * UploadProgressRegistry, and it forwards abort and comment requests keyed by that session id. It
 * also builds the client configuration from the static URLs, system properties and session
 * attributes. The three URLs are static, shared by every instance and empty until their setters
 * run. A request that arrives under a different base URL gets a different serialization policy
 * lookup.
 */
package com.velronia.ajaxfu.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxfu.client.AjaxFileUploadService;
import com.velronia.ajaxfu.client.ConfigParamHolder;
import com.velronia.ajaxfu.client.UploadingFileStatus;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.UploadProgressRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.wefmanager.util.UploadCsrfManager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

public class AjaxFileUploadServiceImpl extends RemoteServiceServlet implements
		AjaxFileUploadService, SessVarNames {

	/**
	 * The URLs are static and empty until set; getConfigParameters prefixes each one with the
	 * proxy lead.
	 */
	private static String successUrl = "";
	private static String failureUrl = "";
	private static String uploadUrl = "";

	public static void setFailureUrl(String failureUrl) {
		AjaxFileUploadServiceImpl.failureUrl = failureUrl;
	}

	public static void setSuccessUrl(String successUrl) {
		AjaxFileUploadServiceImpl.successUrl = successUrl;
	}

	public static void setUploadUrl(String uploadUrl) {
		AjaxFileUploadServiceImpl.uploadUrl = uploadUrl;
	}
	
	
	/**
	 * When the configured system property matches and the lowercased request URL does not start
	 * with moduleBaseURL, the policy is looked up under the request URL cut after its last slash,
	 * and the URLs are logged; otherwise the default lookup runs.
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy(
			HttpServletRequest request, String moduleBaseURL,
			String strongName) {

		String requestedUrl = request.getRequestURL().toString();
		if (!System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")) && 
				!requestedUrl.toLowerCase().startsWith(moduleBaseURL) ) {
			int index = requestedUrl.lastIndexOf('/');
			if (index < requestedUrl.length()) {
				// Keeping the slash with index+1 means a URL ending in /app/svc/upload becomes one
				// ending in /app/svc/.
				requestedUrl = requestedUrl.substring(0, index+1);
			}
			SerializationPolicy policy =  super.doGetSerializationPolicy(request, requestedUrl, strongName);

			LoggingFW.log(10000, this,
					new StringBuilder(StringDecoder.decode("")).append(moduleBaseURL)
					.append(StringDecoder.decode("")).append(requestedUrl)
					.append(StringDecoder.decode("")).append(request.getRequestURL().toString()).toString());
			return policy;
		
		}else {
			return super.doGetSerializationPolicy(request, moduleBaseURL, strongName);
		}
		
	}

	/**
	 * Used as the system property key that gives the proxy lead in getConfigParameters.
	 */
	public static final String MOD_PROXY_DIR_NAME = "";

	/**
	 * This relies on the RPC thread-local request, so it only works inside a service call.
	 */
	@Override
	public UploadingFileStatus getUploadingFileStatus() {
		HttpServletRequest req = this.getThreadLocalRequest();
		return getUploadingFileStatus(req);
	}

	private UploadingFileStatus getUploadingFileStatus(HttpServletRequest request) {

		UploadingFileStatus ufs = new UploadingFileStatus();

		// getSession creates a session if none exists, and a new session has no registry entry, so
		// the default branch runs.
		HttpSession session = request.getSession();
		String sessionId = session.getId();
		double percentDone = 0.0;

		FileUploadStatus fus = null;
		// When the registry holds a status for this session id, its sizes and percent are
		// formatted on the server and copied over together with its time and speed texts.
		if ((fus = UploadProgressRegistry.getInstance()
				.getStatus(sessionId)) != null) {

			percentDone = fus.getPercentDone();
			ufs.setApproximateSize(FileUtil2.formatSize(fus.getTotalSize()));
			ufs.setFileName(fus.getFileName());
			ufs.setPercentDone(percentDone);
			ufs.setPercentDoneString(FileUtil2.formatPercent(percentDone));
			ufs.setTransferredSoFar(FileUtil2
					.formatSize(fus.getTransferredBytes()));
			ufs.setTimeElapsed(fus.getTimeElapsed());
			ufs.setTimeRemaining(fus.getTimeRemaining());
			ufs.setSpeed(fus.getSpeed());

			return ufs;

		} else {
			// With no status, the client still gets a filled object with zero percent and fixed
			// placeholder or blank texts.
			ufs.setApproximateSize(StringDecoder.decode(""));
			ufs.setFileName("");
			ufs.setPercentDone(0);
			ufs.setPercentDoneString(StringDecoder.decode(""));
			ufs.setTransferredSoFar("");
			ufs.setTimeElapsed("");
			ufs.setTimeRemaining("");
			ufs.setSpeed(StringDecoder.decode(""));

			return ufs;
		}

	}

	/**
	 * Echoes the input together with the server info and the value of one request header.
	 */
	public String greetServer(String input) {

		String serverInfo = getServletContext().getServerInfo();
		String userAgent = getThreadLocalRequest().getHeader(StringDecoder.decode(""));

		return  StringDecoder.decode("") + input + StringDecoder.decode("") + serverInfo + StringDecoder.decode("") + userAgent;
	}

	
	/**
	 * Only the session id and fieldName reach the registry.
	 */
	@Override
	public void abortUploads(String ipAddress, String url, String fieldName) {
		HttpServletRequest req = this.getThreadLocalRequest();
		HttpSession session = req.getSession();
		String sessionId = session.getId();
		UploadProgressRegistry.getInstance().abortUpload(sessionId, fieldName);
	}

	/**
	 * Attaches the comment to the listed files of the caller's session through the registry.
	 */
	@Override
	public void setFileComment(List<String> filesList, String comment) {
		HttpServletRequest req = this.getThreadLocalRequest();
		HttpSession session = req.getSession();
		String sessionId = session.getId();
		UploadProgressRegistry.getInstance().setFileComment(sessionId, filesList, comment);
	}
	
	@Override
	public ConfigParamHolder getConfigParameters() {
		HttpServletRequest req = this.getThreadLocalRequest();
		String header = "";
		String lead = "";
		// The lead stays empty unless the header is present and non-empty. It is then read from
		// the MOD_PROXY_DIR_NAME property and reset to empty when it matches the decoded value,
		// ignoring case. A lead of /proxy with an uploadUrl of /upload gives /proxy/upload.
		if ((header = req.getHeader(StringDecoder.decode(""))) != null && header.length() > 0) {
			if ((lead = System.getProperty(MOD_PROXY_DIR_NAME, StringDecoder.decode(""))) != null && lead.equalsIgnoreCase(StringDecoder.decode(""))) {
				lead = "";
			}
		}
		// Drag and drop is on only when the property value matches, ignoring case.
		boolean dnd = System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""));
		String ad = new StringBuilder(String.valueOf(lead)).append(uploadUrl).toString();
		
		ConfigParamHolder cph = new ConfigParamHolder();
		
		cph.setUploadUrl(ad);
		cph.setFailureUrl(new StringBuilder(String.valueOf(lead)).append(failureUrl).toString());
		cph.setSuccessUrl(new StringBuilder(String.valueOf(lead)).append(successUrl).toString());
		cph.setAllowDragDropFileUpload(dnd);
		cph.setDndUploadLabelMessage(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		cph.setDndUploadWhenNotSupported(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		cph.setLabelForUserComments(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		cph.setAllowComments(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")));
		cph.setCsrfParamForUpload(StringDecoder.decode(""));

		// Session attributes are checked after the property values and override them; the first
		// one present sets the landing style, comments and drag-drop, and with neither present
		// only the style changes.
		if (req.getSession().getAttribute("") != null) {
			cph.setLandingAreaStyleName(StringDecoder.decode(""));
			cph.setAllowComments(false);
			cph.setAllowDragDropFileUpload(true);
		} else if (req.getSession().getAttribute("") != null) {
			cph.setLandingAreaStyleName(StringDecoder.decode(""));
			cph.setAllowComments(true);
			cph.setAllowDragDropFileUpload(true);
		} else {
			cph.setLandingAreaStyleName(StringDecoder.decode(""));
		}

		// The token is the key of the caller's session, a number from a secure generator, so it cannot be guessed
		cph.setCsrfToken(UploadCsrfManager.getInstance().getSessionKey(req.getSession()));
		return cph;

	}

}
