package com.velronia.util;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.web.HttpClient;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * RemoteClient posts job requests to a remote server.
 */
public class RemoteClient {
	
	String sessionId;
	
	/**
	 * Constructs the request message from the input parameters and posts the request to the
	 * server. The reply from the server is returned. If the URL is malformed an empty string
	 * is returned.
	 * @param strURL - URL of the remote server
	 * @param userId - User ID
	 * @param password - Password
	 * @param jobName - Name of the job
	 * @param jobAction - Action to perform on this job
	 * @param encodedContent - Content, encoded before it is sent. Must not be null.
	 * @param sync - Whether execution should be async or sync
	 * @param files - Files to upload to server
	 */
	public String postRequest (String strURL, String userId, String password, String jobName, String jobAction, String encodedContent, boolean sync, boolean isMarkedPersistent, List<File> files) {
		
		URL url;
		try {
			url = new URL(strURL);
			strURL = url.getProtocol() + StringDecoder.decode("") + url.getHost();
			if (url.getPort() > 0) {
				strURL += StringDecoder.decode("") + url.getPort();
			}
			strURL += StringDecoder.decode("");
		} catch (MalformedURLException e1) {
			LoggingFW.log (40000, this, StringDecoder.decode(""));
			return "";
		}
		HttpClient httpClient = new HttpClient();
		Map<String,String> map = new HashMap<String,String>();
		
		map.put(StringDecoder.decode(""), sessionId == null ? FileUtil2.getDefaultSessionId() : sessionId);
		map.put("", Long.toString(System.currentTimeMillis()));
		map.put(StringDecoder.decode(""), userId);
		map.put(StringDecoder.decode(""), password);
		map.put("", jobName);
		map.put(StringDecoder.decode(""), jobAction);
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		if (isMarkedPersistent) {
			map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (files != null && files.size() > 0) {
			map.put(StringDecoder.decode(""), Integer.toString(files.size()));
			for (int i=0;i<files.size();i++) {
				String content = Base64Files.readBase64Text(files.get(i));
				map.put(new StringBuilder(StringDecoder.decode("")).append(i).toString(), content);
				map.put(new StringBuilder(StringDecoder.decode("")).append(i).toString(), files.get(i).getName());
			}
		}
		map.put(StringDecoder.decode(""), new String(Base64Files.encode(encodedContent.getBytes())));
		map.put(StringDecoder.decode(""), Boolean.toString(sync));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));	

		try {
			return httpClient.readText(strURL, map, "", 60000);
		} catch (IOException e) {
			LoggingFW.log (40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).append(StringDecoder.decode("")).append(jobName).append(StringDecoder.decode("")).append("********").append(StringDecoder.decode("")).append(jobAction).toString());
			return StringDecoder.decode("");
		}
	}

	/**
	 * Sets the session ID sent with each request. If null, a default session ID is used.
	 * @param sId Private session ID string.
	 */
	public void setSessionId(String sId) {
		sessionId = sId;
	}	
	
	/**
	 * Same as the full postRequest, without persistence flag and without files.
	 * @param strURL - URL of the remote server
	 * @param userId - User ID
	 * @param password - Password
	 * @param jobName - Name of the job
	 * @param jobAction - Action to perform on this job
	 * @param encodedContent - Content, encoded before it is sent. Must not be null.
	 * @param sync - Whether execution should be async or sync
	 */
	public String postRequest (String strURL, String userId, String password, String jobName, String jobAction, String encodedContent, boolean sync) {
		return postRequest(strURL, userId, password, jobName, jobAction, encodedContent, sync, false, null);
	}

	

}
