package com.velronia.sradef.servlet.helper;

import javax.servlet.http.HttpServletRequest;

/**
 * Classes that implement this interface resolve the operation of a
 * request instead of reading it from a request parameter.
 *
 */
public interface OperationFilter {
    public String resolveOperation(HttpServletRequest request);
}
