package com.velronia.sradef.servlet;

import com.velronia.sradef.servlet.helper.RequestMatcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Allows a pluggable condition to log out a user by invalidating the
 * existing session.
 */
public class LogoutManager {
    private static LogoutManager instance = null;
    private RequestMatcher condition = null;

    public static LogoutManager getInstance() {
        if (instance == null) {
            instance = new LogoutManager();
        }
        return instance;
    }

    private LogoutManager() {
    }
    
    /**
     * Returns false unless a condition has been plugged in by another method,
     * the condition matches and a session exists.
     * @param httpRequest
     */
    public boolean logoutIfMatched(HttpServletRequest httpRequest) {
        if (this.condition == null) {
            return false;
        }
        HttpSession session = httpRequest.getSession(false);

        // if the condition matches and a session exists, invalidate it
        if (condition.accepts(httpRequest)) {
            if (session != null) {
                session.invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Enables plug-in of custom rules
     * @param c
     */
    public void setCondition(RequestMatcher c) {
        this.condition = c;
    }
}
