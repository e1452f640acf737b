/*
 * Copies one ExACCESS_LOG row into the inherited VOACCESS_LOG fields and adds display helpers for
 * the activity view: an event label, a formatted date, a description chosen by source, and
 * ordering by date added.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;
import com.velronia.wefmanager.db.ExACCESS_LOG;
import com.velronia.wefmanager.db.VOACCESS_LOG;

import unnamed.StringDecoder;

/**
 * 
 * A wrapper class for reading one collective object to show the event on the activity just as a consistent ui piece
 *
 */
public class AccessLogBeanDetail extends VOACCESS_LOG implements Comparable<AccessLogBeanDetail> {

	
	/**
	 * A null EVENT_STR gets its own label. Otherwise the comparisons run in order, the first match
	 * picks the label, and a string that matches none falls through to the final default.
	 */
	public String getEvent() {
		if ( EVENT_STR == null ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
		if ( EVENT_STR.equals("") ) { return StringDecoder.decode(""); }
	    return StringDecoder.decode("");
	}
	
	
	
	/**
	 * Copies each field once; the argument must not be null.
	 */
	public AccessLogBeanDetail(ExACCESS_LOG cExAccess) {
		DATE_ADDED = cExAccess.getDATE_ADDED();;
		DESCRIP    = cExAccess.getDESCRIP();
		DEST_FILE_NAME = cExAccess.getDEST_FILE_NAME();
		DEST_FILE_NAME_LC = cExAccess.getDEST_FILE_NAME_LC();
		DEST_FILE_PATH	= cExAccess.getDEST_FILE_PATH();
		DEST_FILE_PATH_LC = cExAccess.getDEST_FILE_PATH_LC();
		DEST_HASH = cExAccess.getDEST_HASH();
		EVENT_STR = cExAccess.getEVENT_STR();
		FILE_TYPE = cExAccess.getFILE_TYPE();
		ID        = cExAccess.getID();
		IP_ADDRESS = cExAccess.getIP_ADDRESS();
		SOURCE     = cExAccess.getSOURCE();
		SRC_FILE_NAME = cExAccess.getSRC_FILE_NAME();
		SRC_FILE_NAME_LC = cExAccess.getSRC_FILE_NAME_LC();
		SRC_FILE_PATH = cExAccess.getSRC_FILE_PATH();
		SRC_FILE_PATH_LC = cExAccess.getSRC_FILE_PATH_LC();
		SRC_HASH  = cExAccess.getSRC_HASH();
		TLF	 	  = cExAccess.getTLF();
		USER_ID	  = cExAccess.getUSER_ID();
		VER 	= cExAccess.getVER();
	}
	
	
	
	/**
	 * Orders by DATE_ADDED ascending. It returns 0 when either date is missing, so such rows keep
	 * their relative place under a stable sort.
	 */
	@Override
	public int compareTo(AccessLogBeanDetail targetObj) {
		
		if ( DATE_ADDED != null && targetObj.DATE_ADDED != null ) {
			return DATE_ADDED.compareTo(targetObj.DATE_ADDED);
		}
		else {
			return 0;
		}
	}
	
	
	/**
	 * A missing date shows fixed text; otherwise the epoch milliseconds are formatted by
	 * FileUtils.formatDate.
	 */
	public String getDateAdded() {
		if ( DATE_ADDED == null ) {
			return StringDecoder.decode("");
		}
		return FileUtils.formatDate(DATE_ADDED.getTime());
	}
	
	
	/**
	 * A null SOURCE gives an empty string. The prefix checks run in order and the first match
	 * chooses the branch; any SOURCE that matches none takes the final else.
	 */
	public String getDescription() {
		if ( SOURCE == null ) { return ""; }
		
		StringBuffer sb = null;

		if ( SOURCE.startsWith("") || SOURCE.startsWith("")  ) {
			return StringDecoder.decode("");
		}
		
		if ( SOURCE.startsWith("") ) {
			
			sb = new StringBuffer();
			
			if ( EVENT_STR.equals("") ) {
				sb.append(StringDecoder.decode(""));
			}
			else {
				sb.append(StringDecoder.decode(""));
			}
			
			// A description that is null or equal to a fixed value is replaced with fixed text, so
			// this branch always appends something after the event part.
			if ( DESCRIP == null || DESCRIP.equals(StringDecoder.decode("")) ) { 
				sb.append(StringDecoder.decode(""));
			}
			else {
				sb.append(DESCRIP);
			}
			
		}
		else if ( SOURCE.startsWith("") ) {
			
			sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
			
			// A suffix is added only when the marker is found after position 0 of the lower-cased
			// SOURCE; a marker at the very start does not count.
			if ( SOURCE.toLowerCase().indexOf(StringDecoder.decode("")) > 0 ) {
				sb.append(StringDecoder.decode(""));
			}
			else if ( SOURCE.toLowerCase().indexOf(StringDecoder.decode("")) > 0 ) {
				sb.append(StringDecoder.decode(""));
			}		
		}
		else if ( SOURCE.startsWith("") ) {
			sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
		}
		else {
			sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
		}
		return (sb == null ? "" : sb.toString());
	}
}
