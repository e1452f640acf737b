/*
 * Authenticates a login form. It first rejects a missing user name or password and a blank user
 * name. On the root site it then tries the user registry, and otherwise, or after a registry miss,
 * it falls back to a database lookup through RecordFinder. A success sets the dispatcher's status
 * code and user name, records an audit entry, stores the id and name in the session and redirects
 * to a return URL. A failed database lookup logs the client address, records a failed audit and
 * redirects.
 */
package com.velronia.sradef.handlers;

import com.velronia.util.ClientAddress;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.LoginAudit;
import com.velronia.sradef.backup.SiteManager;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.records.RecordFinder;
import com.velronia.sradef.servlet.BaseHandler;
import unnamed.StringDecoder;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Handles the login. Tries to log in to the database too.  If the database login fails,
 * does not let into the system.
 */
public class LoginHandler2 extends BaseHandler {

    @Override
    public boolean processRequest() {

        boolean result = false;
        // -1 means not yet authenticated; it changes only when the registry or the database
        // supplies an id, and a registry match skips the database check.
        int userId = -1;

        // Read parameters
        String SiteUsername = request.getParameter("uid");
        String SitePassword = request.getParameter("");
        String adminEmail = ServerConfig.getInstance().getAdminEmail();

        // Only the user name must be non-blank, so an empty password still passes this check.
        if (SiteUsername == null || SitePassword == null || SiteUsername.trim().length() == 0) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            redirectTo(StringDecoder.decode(""));
            return true;
        }

        UserRegistry.getInstance().initialize("", StringDecoder.decode(""), false);


        // TRY TO MATCH WITH THE USER REGISTRY FIRST.
        if (SiteManager.getInstance().isRootSite(request))
            userId = UserRegistry.getInstance().authorize(SiteUsername, SitePassword, request);

        // AUTHENTICATE WITH THE SERVER DATABASE
        if (userId == -1) {
            // Credentials are checked against the database with the site header read from the
            // request as the third key.
            RecordFinder rf = new RecordFinder(this.connection);
            result = rf.findByTriple(SiteUsername, SitePassword, SiteManager.getInstance().readHeaderFor(request));
            // A failed lookup logs the client address with the user name, records a failed login
            // and redirects without setting any session login data.
            if (result == false) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + ClientAddress.getClientAddress(
                        request) + StringDecoder.decode("") + SiteUsername);
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
                LoginAudit.getInstance().recordLogin(request, SiteUsername, SiteUsername, false);
                redirectTo(StringDecoder.decode(""));
                return true;
            }
            rf.close();
            this.request.getSession().setAttribute("", rf);
            userId = rf.getUserId();
        }

        // LET ENTER THE USER INSIDE THE SYSTEM
        this.dispatcher.setStatusCode(userId);
        this.dispatcher.setUserName(SiteUsername);

        // LOG THE ACTIVITY
        LoginAudit.getInstance().recordLogin(request, SiteUsername, SiteUsername, true);

        // PUT IN HTTP SESSION
        request.getSession().setAttribute(StringDecoder.decode(""), "" + userId);
        request.getSession().setAttribute("", SiteUsername);

        // ENTRY PAGE WHERE USER WILL BE REDIRECTED
        String returnUrl = (String) request.getSession().getAttribute(StringDecoder.decode(""));
        // Return URL order: a URL already stored in the session, then a requested URL only if
        // isLocalPath accepts it, then a default built from the admin email value, a decoded
        // string and a Settings value.
        if (returnUrl == null) {
            String requestedUrl = request.getParameter("");
            if (requestedUrl != null && isLocalPath(requestedUrl))
                returnUrl = requestedUrl;
        }
        if (returnUrl == null)
            returnUrl = adminEmail + StringDecoder.decode("") + Settings.getInstance().getValue(StringDecoder.decode(""), "");

        // A failed redirect is only logged at level 30000, and the login state set above stays in
        // the session.
        try {
            response.sendRedirect(returnUrl);
        } catch (IOException ioe) {
            LoggingFW.log(30000, this, ioe.getMessage());
        }
        return true;
    }

    private static boolean isLocalPath(String url) {
        if (url.startsWith("//") || url.startsWith("/\\") || url.startsWith("\\"))
            return false;
        try {
            URI uri = new URI(url);
            return uri.getScheme() == null && uri.getAuthority() == null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
