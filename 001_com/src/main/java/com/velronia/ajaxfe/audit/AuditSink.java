package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

/**
 * To set the implementation for AuditSink, 
 * {@linkplain com.velronia.ajaxfe.audit.AuditLogger#setListener(com.velronia.ajaxfe.audit.AuditSink)}
 */
public interface AuditSink {
	/**
	 * 
	 * @param req - The HTTP Request
	 * @param ipAddress - Address of the client
	 * @param loginName - The resolved user
	 * @param typeOfEvent - The padded event text
	 * @param messageForUser - Never null.
	 */
	void record(HttpServletRequest req, String ipAddress, String loginName, String typeOfEvent, String messageForUser);
}
