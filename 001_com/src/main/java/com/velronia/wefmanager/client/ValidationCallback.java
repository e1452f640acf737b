package com.velronia.wefmanager.client;

/**
 * Validates the settings entered in the <code>LoginDialog</code>.
 */
public interface ValidationCallback {

    /**
     * Called when the user has entered information using the <code>LoginDialog</code>
     * class. Returns 3 when the settings are accepted, 0 when the base URL is rejected
     * and 1 when the user name or password is rejected.
     */
    public int validate(AppletSettings settings);
}
