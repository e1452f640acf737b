package com.velronia.ajaxfu.server;

/**
 * Session variable names used for Quick Share.
 */
public interface SessVarNames {

	public final static String SV_IS_QUICK_SHARE_4_UPLOAD = "isQuickShareForUploads";
	
	public final static String SV_IS_QUICK_SHARE = "isQuickShare";
}
