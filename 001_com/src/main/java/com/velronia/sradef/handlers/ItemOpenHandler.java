/*
 * Routes a request by a page-name parameter and an action parameter: with no name it forwards to
 * the default view, with a name but no action it goes to logEvent, and with a matching action it
 * goes to openByName. openByName looks the template up in the registry. When flag bit 0x200 of the
 * dispatcher is clear, it also requires the template's directory name to start with the
 * dispatcher's next path plus an underscore. It then removes the template from the registry,
 * checks the directory, clears session attributes and forwards.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.logging.Logger2;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.PageProcessor;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateRegistry;
import unnamed.StringDecoder;

/**
 * This is the handler that opens an item by its name.
 */
public class ItemOpenHandler extends AccountHandler {

    /**
     * Opens a page by its name
     */
    private void openByName(String pageName) {
        Template t = null;
        // A user who is no administrator removes only the templates listed under the user's name
        if ((t = TemplateRegistry.getInstance().findTemplate(pageName)) == null || ((this.dispatcher.getFlags() & 0x200) == 0
                && !t.getDirectory().getName().startsWith(this.dispatcher.getNextPath() + "_"))) {
            // An unknown name, or a template outside the user's prefix, only sets an alert and
            // redirects, and the registry is left unchanged.
            setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
            return;
        }
        // Remove the template from the registry
        TemplateRegistry.getInstance().removeTemplate(t);

        // The template is already out of the registry when this check runs, so an invalid
        // directory leaves it unregistered and only resets the return URL.
        if (FileUtil2.isDirectoryValid(t.getDirectory()) == false) {
            Logger2.log(40000, this, StringDecoder.decode("") + t.getDirectory().toString());
            resetReturnUrl();
            return;
        }

        PageProcessor.clearSessionAttributes(this.request);

        // With the flag bit set the default view is used; otherwise the view is the dispatcher's
        // next path, the same prefix the ownership check uses.
        if ((this.dispatcher.getFlags() & 0x200) > 0) {
            forwardToView(null);
        } else {
            forwardToView(this.dispatcher.getNextPath());
        }
    }

    @Override
    protected void clearSelection() {
        this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
    }

    /**
     * Builds two strings from the admin email and the base path, adds the event text to the first
     * only, and passes both to setAttributesAndRedirect under a decoded key.
     */
    private void logEvent(String eventD) {
        String views = com.velronia.sradef.config.ServerConfig.getInstance().getAdminEmail() +
                StringDecoder.decode("") + this.dispatcher.getBasePath() + StringDecoder.decode("") + eventD;
        String report = com.velronia.sradef.config.ServerConfig.getInstance().getAdminEmail() + StringDecoder.decode("") +
                this.dispatcher.getBasePath();
        setAttributesAndRedirect(StringDecoder.decode(""), views, report);
    }

    @Override
    public boolean processRequest() {
        String pageName = this.request.getParameter(StringDecoder.decode(""));
        String action = this.request.getParameter(StringDecoder.decode(""));
        if (pageName == null || pageName.trim().length() == 0)
            forwardToView(null);            // Forward to the default view
        else {
            if (action == null || action.trim().length() == 0)
                logEvent(pageName);
            else {
                // Any other non-blank action matches nothing, so no view is chosen here, yet true
                // is still returned.
                if (action.equals(StringDecoder.decode("")))
                    openByName(pageName);
            }
        }
        return true;
    }
}
