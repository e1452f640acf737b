package com.velronia.commons.util;

import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** 
 * This client can be used to send requests to a remote server to obtain an
 * activation key and an evaluation key. 
 */
public class ActivationClient {

	/** Returned when an attachment is missing or too large */
	protected static final int ERROR_FILE_TOO_LARGE	= -104;
	protected static final int ERROR_UNKNOWN		= -1;
	/** Returned when the list contains no requests */
	public static final int STATUS_NONE				= -100;	
	/** Returned when an I/O error occurs */ 
	protected static final int ERROR_IO				= -102;	
	public static final int SUCCESS					= 1; 
	public static final int ERROR_REJECTED			= -107; 
	public static final int ERROR_NO_NETWORK		= -105;
	public static final int STATUS_PENDING			= 2;
	public static final int ERROR_LIMIT				= -106;

	protected static final int ERROR_PARSE			= -3;
	/** Returned when the server's response cannot be loaded */
	protected static final int ERROR_INVALID_RESPONSE= -101;
	
	protected static final int ERROR_INPUT= -4;
	/** Returned when the server's reply code cannot be parsed */
	protected static final int ERROR_UNEXPECTED_REPLY= -103;
	/** Returned when no number can be derived from a token */
	protected static final int ERROR_INVALID_DATA	= -2;
	
	protected long offsetTime(long timeInMillis){
		return timeInMillis - 432000000000L; 		
	}
	
	/**
	 * Submit a batch of requests, one per line of the given text.
	 * @param productId
	 * @param productKey
	 * @param hardwareId
	 * @param contactName
	 * @param companyName
	 * @param textList
	 * 		A new line separated list of requests. Each line is submitted separately.
	 * @param toEmail
	 * @param moreDetails
	 * @param forceRequest
	 * @param aPolicy
	 * @param attachments
	 * 		List of File objects to upload. Each file may be at most 10MB. If any file is
	 * 		missing or too large, the request is aborted. If the list is null, it is ignored.
	 * @return ErrorCode of the last request, or 0 if textList is null
	 */	
	public int submitBatch(int productId, 
			String productKey,
			String hardwareId, 
			String contactName, 
			String companyName,	
			String textList,
			String toEmail,
			String moreDetails,
			boolean forceRequest,
			AnonymityPolicy aPolicy,
			List<File> attachments
		) {

		if (textList == null) {
			return 0;
		}
		
		int result = STATUS_NONE;
		for (String singleLine : FileUtil2.splitLines(textList) ) {
			result = submitRequest(productId, productKey, hardwareId, contactName, companyName, singleLine, 
					toEmail, moreDetails, attachments, forceRequest, aPolicy);
		}
		return result;
	}
	
	/**
	 * Builds a token from the current time, padded with random characters.
	 * @return
	 */
	protected String buildTimestampToken(){
		String time = System.currentTimeMillis() + "";  // gets current time in millis
		StringBuffer timeSig = new StringBuffer();
		char[] charTime = FileUtil2.encodeText(time).toCharArray();  // encodes the time
		int i=0;
		
		for (i=0; i < charTime.length; i++){  // pad it with random characters
			timeSig.append(charTime[i]);
			if ((i%3) == 0){
				timeSig.append(FileUtil2.randomLetters(2));			
			}
		}
		return timeSig.toString();
	}
		
	/**
	 * This method makes an HTTP call to the activation server, uploads the
	 * attachments and then submits the request details.
	 * @param productId
	 * @param productKey
	 * @param hardwareId
	 * @param contactName
	 * @param companyName
	 * @param userEmail
	 * @param toEmail
	 * @param moreDetails
	 * 		Any additional information such as Product Version
	 * @param attachments A list of file attachments
	 * @param forceRequest
	 * @param aPolicy	 
	 * @return ErrorCode
	 */
	private int submitRequest(
			int productId, 
			String productKey,
			String hardwareId, 
			String contactName, 
			String companyName,
			String userEmail,
			String toEmail,
			String moreDetails,
			List<File> attachments,
			boolean forceRequest,
			AnonymityPolicy aPolicy
		) {
		HttpClient httpClient = new HttpClient();
		String timeT = buildTimestampToken();
		String baseUrl = unnamed.M.B("");
		String url;
				
		try {
			url = baseUrl + unnamed.M.B("") + timeT + unnamed.M.B("") + productId + unnamed.M.B("") +   
				   hardwareId + unnamed.M.B("") + URLEncoder.encode(productKey, "");
		
			if ((aPolicy!=null) && aPolicy.isAnonymousAllowed()){	    	
				url = baseUrl + unnamed.M.B("") + timeT + unnamed.M.B("") + productId + unnamed.M.B("") +   		  
			  	offsetTime(parseDigitsToLong(timeT));
			}

			// Make a HTTP request to authenticate the request
			String result = httpClient.fetchString(url, 50000);
			XmlConfig dataSet = new XmlConfig(result);
			if (!dataSet.isLoaded()){
				LoggingFW.log(40000,  this, unnamed.M.B(""));
				return ERROR_INVALID_RESPONSE;
			}
            String success = dataSet.getNodeValue(unnamed.M.B(""));
            int errorCode	= FileUtil2.parseIntOrDefault(success, ERROR_UNEXPECTED_REPLY);
            if (errorCode != 1){
            	return errorCode;
            }
            
            String requestId = dataSet.getNodeValue(unnamed.M.B(""));
            
            // Upload all files as attachments one by one
            if ( (attachments != null) ){
            	Iterator<File> i = attachments.iterator();	            	            	
            	while ( i.hasNext() ){	            		
	            	File next = i.next();
	            	
            		if (!next.exists()){
	            		LoggingFW.log(40000,  this, unnamed.M.B("") + next.getAbsolutePath());
	            		return ERROR_FILE_TOO_LARGE;
	            	}
	            	if (next.length() > (10 * 1024 * 1024) ){  // if size > 10 MB
	            		LoggingFW.log(40000,  this, unnamed.M.B("") + next.getAbsolutePath());
	            		return ERROR_FILE_TOO_LARGE;
	            	}
	            	Map<String,String> params = new HashMap<String,String>();
		            params.put(unnamed.M.B(""), requestId);        	        	            		            
		            params.put(unnamed.M.B(""), "");	            	            		
		            params.put(unnamed.M.B(""), next.length() + "");        	        	            		            
		            params.put(unnamed.M.B(""), next.getName());                	        	            		
		            params.put(unnamed.M.B(""),new String(ByteCodec.encode(FileUtil2.readFileBytes(next))));        
		            HttpClient httpClient2 = new HttpClient();
		        	String result2 = httpClient2.fetchString(baseUrl, params, "", 600000);
					XmlConfig dataSet2 = new XmlConfig(result2);
					if (!dataSet2.isLoaded()){
						LoggingFW.log(40000,  this, unnamed.M.B(""));
						return ERROR_INVALID_RESPONSE;
					}
		            success = dataSet2.getNodeValue(unnamed.M.B(""));
		            errorCode	= FileUtil2.parseIntOrDefault(success, ERROR_UNEXPECTED_REPLY);
		            if (errorCode != 1){
		            	return errorCode;
		            }
	            }

            }
            
            // Perform second stage request

            HashMap<String, String> params = new HashMap<String, String>();
            params.put(unnamed.M.B(""), requestId);
            params.put(unnamed.M.B(""), contactName);
            params.put(unnamed.M.B(""), companyName == null ? "" : companyName );
            params.put("", userEmail);
            params.put(unnamed.M.B(""), toEmail);
            params.put(unnamed.M.B(""), moreDetails);
            params.put(unnamed.M.B(""), forceRequest ? "" : "");
            
            HttpClient httpClient3 = new HttpClient();
        	String result3 = httpClient3.fetchString(baseUrl, params);
			XmlConfig dataSet3 = new XmlConfig(result3);
			if (!dataSet3.isLoaded()){
				LoggingFW.log(40000,  this, unnamed.M.B(""));
				return ERROR_INVALID_RESPONSE;
			}
            success = dataSet3.getNodeValue(unnamed.M.B(""));
            errorCode	= FileUtil2.parseIntOrDefault(success, ERROR_UNEXPECTED_REPLY);
            return errorCode;            
		} catch (IOException e){
			LoggingFW.log(40000,  this, unnamed.M.B("") + e.getClass().getName() + unnamed.M.B("") + e.getMessage());
		}
				
		return ERROR_IO;
	}

	/**
	 * Encodes the string and then keeps only the digits of the result.
	 * 
	 * @param text
	 * @return the digits parsed as a long, or -1 if text is null.
	 */
	protected long parseDigitsToLong(String text){
		if (text == null){
			return -1;
		}
		StringBuffer digitsOnly = new StringBuffer();
		for (char c : FileUtil2.encodeText(text).toCharArray()){
			if (Character.isDigit(c)){
				digitsOnly.append(c);
			}
		}
		return FileUtil2.parseLongOrDefault(digitsOnly.toString(), ERROR_INVALID_DATA); // indicates a problem
	}   
}
