package com.velronia.commons.util;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Posts form fields to the host of a given URL. <br>
 * An optional list of file attachments can also be sent via {@link #postFormWithAttachments(String, String, String, String, String, String, boolean, boolean, List)}
 */
public class HttpFormUploader {

    String sessionKey = null;

    /**
     * Posts the form without attachments. The default session key can be overridden
     * through {@link #setSessionKey(String)}
     *  
     * @param urlString     The URL whose protocol, host and port are used
     * @param customerId
     * @param subject
     * @param emailto
     * @param messageBody
     * @param content       Text that is encoded before it is sent
     * @param validCID
     * 
     * @return      The response, or an error text if the request fails
     */
    public String postForm(String urlString,  String customerId, String subject, String emailto, String messageBody, String content, boolean validCID) {
    	return postFormWithAttachments(urlString, customerId, subject, emailto, messageBody, content, validCID, false, null);
    }

    /**
     * Posts the form. The default session key can be overridden
     * through {@link #setSessionKey(String)}
     *  
     * @param urlString     The URL whose protocol, host and port are used
     * @param customerId
     * @param subject
     * @param emailto
     * @param messageBody
     * @param content       Text that is encoded before it is sent
     * @param validCID
     * @param withFiles     Adds an extra flag field when true
     * @param files         Optional list of file attachments
     * 
     * @return      The response, or an error text if the request fails
     */
    public String postFormWithAttachments(String urlString,  String customerId, String subject, String emailto, String messageBody, String content, boolean validCID, boolean withFiles, List<File> files) {
        try {
            URL url = new URL(urlString);
            urlString = url.getProtocol() + StringDecoder.decode("") + url.getHost();
            if (url.getPort() > 0) {
                urlString += StringDecoder.decode("") + url.getPort();
            }
            urlString += StringDecoder.decode("");

        } catch (MalformedURLException e) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return "";
        }

        HttpClient  httpClient = new HttpClient();

        Map<String, String> params = new HashMap<String, String>();
        
        params.put(StringDecoder.decode(""), sessionKey == null? FileUtils.generateUniqueId() : sessionKey);
        params.put("", System.currentTimeMillis() + "");
        params.put(StringDecoder.decode(""), customerId);
        params.put(StringDecoder.decode(""), subject);
        params.put("", emailto);
        params.put(StringDecoder.decode(""), messageBody);
        params.put(StringDecoder.decode(""), StringDecoder.decode(""));
        if (withFiles) {
            params.put(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        if (files != null && files.size() > 0) {
            params.put(StringDecoder.decode(""), files.size() + "");
            for (int i=0; i<files.size(); i++) {
                params.put(StringDecoder.decode("") + i, ByteCodec.readFileAsBase64(files.get(i)));
                params.put(StringDecoder.decode("") + i, files.get(i).getName());
            }
        }
        params.put(StringDecoder.decode(""), new String(ByteCodec.encode(content.getBytes())));
        params.put(StringDecoder.decode(""), validCID + "");
        params.put(StringDecoder.decode(""), StringDecoder.decode(""));

        // Post the form and return the response
        try {
            return httpClient.fetchString(urlString, params, "", 60000);
        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + emailto + StringDecoder.decode("") + subject + StringDecoder.decode("") + messageBody);
            return StringDecoder.decode("");
        }

    }

	public void setSessionKey(String key) {
		sessionKey = key;
	}
}
