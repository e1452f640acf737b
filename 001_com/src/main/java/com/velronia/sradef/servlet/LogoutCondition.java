package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * This interface should be implemented for custom logout logic to work
 */
public interface LogoutCondition {
    /**
     * Returns true if the logout requirements have been met, false otherwise
     */
    public boolean matches(HttpServletRequest httpRequest);
}
