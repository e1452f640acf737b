/*
 * Acts on the current HTTP session or renders a template, depending on the command parameter. A
 * matching command either invalidates the session and redirects, or optionally refreshes the
 * current user's cache entry and forwards. Any other request fills a template file from the server
 * home directory with routing details and a setting, then hands the text to the next page as a
 * request attribute.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.cache.SessionCache;
import com.velronia.wefmanager.license2.AccessRouter;
import unnamed.StringDecoder;

import java.io.File;
import java.util.Hashtable;

public class SessionPage extends BaseDiagnosticServlet {

    @Override
    public boolean execute() {

        String command;
        // The session branch runs only when the command parameter is present and equals the
        // expected value; any other request falls through to the template page.
        if ((command = request.getParameter(StringDecoder.decode(""))) != null && command.equals(StringDecoder.decode(""))) {

            // Invalidate the session.
            if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {
                // The session is invalidated before the redirect, so the client's next request no
                // longer sees the old session's attributes.
                request.getSession().invalidate();
                redirect("");
                return true;

            } else {
                if (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("")) {
                    // The cache refresh runs before the forward, on the same thread.
                    SessionCache.getInstance().refresh(dispatcher.getCurrentUser(), 2L, true);
                }
                dispatcher.forward(StringDecoder.decode(""), request, response);
                return true;
            }

        }

        String payload = buildPayload();
        request.setAttribute(StringDecoder.decode(""), payload);
        redirectTo(StringDecoder.decode(""));

        return true;

    }

    /**
     * A raw Hashtable rejects null values, so both the routing lookup and the setting must return
     * non-null.
     */
    private String buildPayload() {
        File mainTemplate = new File(ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode(""));
        String template = FileUtils.readTextFile(StringDecoder.decode(""), mainTemplate);

        Hashtable tokenValuePairs = new Hashtable();
        try {
            tokenValuePairs.put(StringDecoder.decode(""), AccessRouter.getRoutingInfo(true));
        } catch (VelroniaException e) {
            // If AccessRouter throws, a fallback entry is stored and the template is still built.
            tokenValuePairs.put(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        tokenValuePairs.put(StringDecoder.decode(""), Settings.getInstance().getString(""));

        return FileUtils.replaceTokens(template, tokenValuePairs, StringDecoder.decode(""));

    }

}
