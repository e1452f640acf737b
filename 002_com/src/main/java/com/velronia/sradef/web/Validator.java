/*
 * Declares two String constants and three methods: one reads a parameter, one resolves a value,
 * and validateRequest checks three strings against a request and returns an int.
 */
package com.velronia.sradef.web;

import javax.servlet.http.HttpServletRequest;

public interface Validator {
	
	public static final String FAILURE_REASON_ATTR		= "ReqAttr4FailureReason";
	public static final String EXPECTED_VALUE_ATTR		= "ExpectedValueVarName";
	
	abstract public String readParameter(String paramName);
	abstract public String resolveVariable(String value);
	abstract public int validateRequest(String value1, String value2, String value3, HttpServletRequest request);
	
}
