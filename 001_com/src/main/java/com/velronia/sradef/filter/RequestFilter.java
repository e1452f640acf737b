/*
 * Screens every parameter of an HTTP request against a shared static list of blocked terms and
 * reports whether the request may pass. getInstance creates the single instance lazily on first
 * call. filter reads the parameter names, fetches each value and scans the term list. It logs and
 * stops at the first hit.
 */
package com.velronia.sradef.filter;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestFilter {

    /**
     * Terms that are not allowed in request parameters
     */
    private static List<String> blockedTerms = new ArrayList<String>();

    private static RequestFilter instance = null;

    public static RequestFilter getInstance() {
        if (instance == null) instance = new RequestFilter();
        return instance;
    }


    public static String getMessage() {
        return(StringDecoder.decode(""));
    }

    /**
     * Returns false as soon as a parameter value contains a blocked term.
     */
    public boolean filter(HttpServletRequest req) {

        String input;


        Enumeration<String> paramNames = req.getParameterNames();


        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            // A parameter whose value is null is skipped. With no parameters or an empty term list
            // the method returns true.
            if ((input = req.getParameter(paramName)) != null) {
                Iterator<String> blockedTerm = blockedTerms.iterator();
                while (blockedTerm.hasNext()) {
                    String eachTerm = blockedTerm.next();
                    if (input.toLowerCase().indexOf(eachTerm) >= 0) {
                        LoggingFW.log(40000, this, paramName + StringDecoder.decode("") + input);
                        return false;
                    }
                }                
            }
        }
        return true;

    }
}
