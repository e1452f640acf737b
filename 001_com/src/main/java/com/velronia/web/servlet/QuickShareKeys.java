package com.velronia.web.servlet;

/**
 * Used to identify attributes that communicate the type of file upload selected by user
 */
public interface QuickShareKeys {
	
	/**
	 * This attribute is set in the session to
	 * indicate that we are uploading files only.
	 */
	public static final String quickShareForUploads	="isQuickShareForUploads";
	/**
	 * This attribute is set in the session to
	 * indicate that QuickShare is active
	 */
	public static final String quickShare			="isQuickShare";

}
