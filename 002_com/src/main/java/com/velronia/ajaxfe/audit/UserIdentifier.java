/*
 * Supplies the id of the user making a request, for audit records.
 */
package com.velronia.ajaxfe.audit;

import javax.servlet.http.HttpServletRequest;

public interface UserIdentifier {
	public String getUserCurrentUserId( HttpServletRequest request);
}
