/*
 * Copies four ServerConfig values (plugin directory, server address, keystore path and data
 * directory) into the HTTP session under decoded attribute names, then redirects the client to a
 * decoded location.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

import java.io.IOException;

/**
 * Puts server settings into the session and redirects the client.
 */
public class SessionSetupHandler extends BaseHandler {

    @Override
    public boolean processRequest() {
        request.getSession().setAttribute(StringDecoder.decode(""), ServerConfig.getInstance().getPluginDir());
        request.getSession().setAttribute(StringDecoder.decode(""), ServerConfig.getInstance().getServerAddress());
        request.getSession().setAttribute(StringDecoder.decode(""), ServerConfig.getInstance().getKeystorePath());
        request.getSession().setAttribute(StringDecoder.decode(""), ServerConfig.getInstance().getDataDir());

        // A failed redirect is logged with its cause at level 40000, and the request still counts
        // as handled.
        try {
            response.sendRedirect(StringDecoder.decode(""));
        } catch (IOException ioe) {
            LoggingFW.logWithCause(40000, this, ioe.getMessage(), ioe);
        }

        return true;
    }
}
