/*
 * Callback that receives an audited user action with its client address, user id, event name and
 * detail.
 */
package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

public interface ActivityMonitor {
	public void logActivity( HttpServletRequest request, String ipAddr, String uid, String eventType, String eventDetail); 
}
