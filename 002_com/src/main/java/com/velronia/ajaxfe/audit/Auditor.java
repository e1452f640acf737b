package com.velronia.ajaxfe.audit;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * <p>
 * This class is used to record user activity in the application
 */
public class Auditor {

	private static Auditor instance = null;
	
	public static final int EV_LOGIN = 1;
	public static final int EV_LOGOUT = 2;
	public static final int EV_FILE_LIST = 3;
	public static final int EV_DELETE = 4;
	public static final int EV_RENAME = 5;
	public static final int EV_COPY = 6;
	public static final int EV_PASTE = 7;
	public static final int EV_CUT = 8;
	public static final int EV_ZIP = 9;
	public static final int EV_UNZIP = 10;
	public static final int EV_FILE_DOWNLOAD = 11;
	public static final int EV_FILE_UPLOAD = 12;
	public static final int EV_SESSION_TIMEOUT = 13;
	public static final int EV_USER_ERROR = 14;
	public static final int EV_FOLDER_LIST = 15;
	public static final int EV_NEW_FOLDER = 16;
	public static final int EV_PUBLIC_LINK_INVALID = 17;
	public static final int EV_PUBLIC_LINK_UPLOAD = 18;
	public static final int EV_PUBLIC_LINK_DOWNLOAD = 19;
	public static final int EV_FILE_UPLOADING = 20; 
	public static final int EV_FILE_SENT_FROM_XEAMS = 21; 
	public static final int EV_FILE_SENT_VIA_EMAIL = 22;
	

	public static final String USE_FORWARDED_IP_FOR_LOGGING = "";
	
	private UserIdentifier userIdentifier = null; 

	private ActivityMonitor activityMonitor = null;  
	
	/**
	 * Sets a monitor to monitor the user's activity in the application
	 */
	public void setActivityMonitor( ActivityMonitor am) {
		this.activityMonitor = am;
	}
	/**
	 * Gets the Singleton instance for this object
	 * 
	 * @return the singleton instance of this object
	 */
	public static Auditor getInstance(){
	        if(instance == null){
	            instance = new Auditor();
	        }return instance;
	}

	/**
	 * Returns the display name of an event
	 * 
	 * @return String
	 */
	protected String getEventString( int eventId){
		
		String eventString = "";
		
		switch( eventId){
		
			case EV_LOGIN:
				return StringDecoder.decode("");
			case EV_LOGOUT:
				return StringDecoder.decode("");
			case EV_FILE_LIST:
				return StringDecoder.decode("");
			case EV_DELETE:
				return StringDecoder.decode("");
			case EV_RENAME:
				return StringDecoder.decode("");
			case EV_COPY:
				return StringDecoder.decode("");
			case EV_PASTE:
				return StringDecoder.decode("");
			case EV_CUT:
				return StringDecoder.decode("");
			case EV_ZIP:
				return StringDecoder.decode("");
			case EV_UNZIP:
				return StringDecoder.decode("");
			case EV_FILE_DOWNLOAD:
				return StringDecoder.decode("");
			case EV_FILE_UPLOAD:
				return StringDecoder.decode("");
			case EV_SESSION_TIMEOUT:
				return StringDecoder.decode("");
			case EV_USER_ERROR:
				return StringDecoder.decode("");
			case EV_FOLDER_LIST:
				return StringDecoder.decode("");
			case EV_NEW_FOLDER:
				return StringDecoder.decode("");
			case EV_PUBLIC_LINK_INVALID:
				return StringDecoder.decode("");
			case EV_PUBLIC_LINK_UPLOAD:
				return StringDecoder.decode("");
			case EV_PUBLIC_LINK_DOWNLOAD:
				return StringDecoder.decode("");
			case EV_FILE_UPLOADING:
				return StringDecoder.decode("");
			case EV_FILE_SENT_FROM_XEAMS:
				return StringDecoder.decode("");
			case EV_FILE_SENT_VIA_EMAIL: 
				return StringDecoder.decode("");
		}
		return eventString;
	}
	
	/**
	 * Returns the detail about the event that was logged, for the activity monitor.
	 * 
	 * @param eventId The type of event
	 * @param eventDetail The detail sent into the function log()
	 * 
	 * @return Details of the event, or null if the event is not passed to the monitor
	 */
	private String formatEventDetail( int eventId, String eventDetail){
		
		String detail = null;
		
		switch( eventId){		
			case EV_FILE_LIST:
				return StringDecoder.decode("") + eventDetail;		
			case EV_FILE_DOWNLOAD:
				return StringDecoder.decode("") + eventDetail;
			case EV_FILE_UPLOAD:
				return StringDecoder.decode("") + eventDetail;
			case EV_FOLDER_LIST:
				return StringDecoder.decode("") + eventDetail;
			case EV_PUBLIC_LINK_UPLOAD:
				return StringDecoder.decode("");
			case EV_PUBLIC_LINK_DOWNLOAD:
				return StringDecoder.decode("");
			case EV_FILE_UPLOADING:
				return StringDecoder.decode("") + eventDetail;
			case EV_FILE_SENT_VIA_EMAIL:
				return StringDecoder.decode("") + eventDetail;
		}
		return detail;
	}

	/**
	 * Initialization for the singleton instance
	 */
	private Auditor(){
		
	}

	/**
	 * Sets the user identifier object to extract the name of the user
	 * 
	 * @param ui
	 */
	public void setUserIdentifier( UserIdentifier ui){
		this.userIdentifier = ui;
	}

	
	/**
	 * Logs a user activity
	 * 
	 * @param request The request of the user
	 * @param eventId One of the following Auditor.EV_ constants
	 * @param eventDetail Detail of the event as supplied by the programmer
	 */
	public void log( HttpServletRequest request, int eventId, String eventDetail){
		
		String eventName = FileUtil2.padRight(getEventString( eventId), 15, ' ');					
		String clientAddr = "";
		String userId = "";
		
		if( this.userIdentifier != null){
			userId = this.userIdentifier.getUserCurrentUserId(request);
		}
		
		/* Optionally take the client address from a request header */
		if( 
			(System.getProperty(USE_FORWARDED_IP_FOR_LOGGING, "").equals(StringDecoder.decode("")))
		){			
			String forwardedAddr = request.getHeader(StringDecoder.decode(""));
			if( (forwardedAddr == null) || (forwardedAddr.length() == 0)){
				clientAddr = request.getRemoteAddr();
			}else{
				clientAddr = FileUtil2.extractFirstAddress( forwardedAddr, true);				
			}
			
		}else{
			clientAddr = ClientAddressResolver.getClientIp( request);
		}		
		
		if( eventId != EV_FILE_UPLOADING){			
			String str = clientAddr + StringDecoder.decode("") + request.getSession().getId() + StringDecoder.decode("") + userId + StringDecoder.decode("") + eventName + StringDecoder.decode("") + eventDetail ;
			LoggingFW.log( 10000, StringDecoder.decode(""), str);			
		}
		
		if( this.activityMonitor != null){
			String ed = this.formatEventDetail( eventId, eventDetail);
			if( ed != null){
				this.activityMonitor.logActivity( request, clientAddr, userId, eventName, ed);
			}
		}
		
	}

	
}
