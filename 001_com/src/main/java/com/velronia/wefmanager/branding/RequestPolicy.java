package com.velronia.wefmanager.branding;

import javax.servlet.http.HttpServletRequest;

/**
 * Request restriction check; currently no request is restricted.
 */


public class RequestPolicy {
    public static boolean isRestricted(HttpServletRequest req) {
        boolean restricted = false;
        return restricted;
    }
}
