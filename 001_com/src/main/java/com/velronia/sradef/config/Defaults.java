/*
 * Shared constants: the default port string, a download address, and the property keys for the
 * password and for sending a login alert on every attempt.
 */
package com.velronia.sradef.config;

public interface Defaults
{
    public static final String DEFAULT_PORT = "80";
    public static final String DOWNLOAD_URL = 
        "http://files.example/files/opensslWin32.zip";
    
    public final static String PASSWORD_KEY = "password";
    
    public final static String ALERT_ON_EVERY_ATTEMPT_KEY = "send.login.alerts.for.every.attempt";
}
