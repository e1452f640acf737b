package com.velronia.sradef.web2;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks request values and resolves failure reasons.
 */
public interface FailureReasonResolver {
	
	/**
	 * Name of the request attribute holding the failure reason.
	 */
	String FAILURE_REASON_ATTR = "ReqAttr4FailureReason";
	
	/**
	 * Name of the request attribute holding the expected value.
	 */
	String EXPECTED_VALUE_ATTR = "ExpectedValueVarName";
	
	/**
	 * Checks a request variable of the given page.
	 * 
	 * @return a numeric validation code.
	 */
	int checkRequest(String pageName, String reqVarName, String reqVarValue, HttpServletRequest request);
	
	String resolveValueName(String reqVarName);
	
	String resolveExpected(String code);
}
