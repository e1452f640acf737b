/*
 * Serves the notification-settings page by using one request parameter to choose between saving
 * two values into the application configuration and showing the stored values through a JSP. Both
 * paths read the request that the base handler exposes once super.handle() has run, and both end
 * with a dispatch.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class GlobalNotifications extends SynaManHandler {
    @Override
	public boolean handle() {
        super.handle();

        // Save
        String action = request.getParameter(StringDecoder.decode(""));
        // A request without the action parameter (null) or with any other value takes the display
        // branch.
        if (action != null && action.equals(StringDecoder.decode(""))) {
            saveNotificationSettings();
        } else {  // show
            showNotificationSettings();
        }
        
        return true;
    }

    private void saveNotificationSettings() {
        String emailOnSuccess = request.getParameter(StringDecoder.decode(""));
        String emailOnError   = request.getParameter(StringDecoder.decode(""));
        try {
            // For each configuration item, first check if the item exists. If not, then add it.
            if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), emailOnSuccess)) {
                AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), emailOnSuccess, (short) 1);
            }
            if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), emailOnError)) {
                AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), emailOnError, (short) 1);
            }
            // The save runs only after both keys are in place, and an InvalidInputException from
            // any of these calls skips the save but still reaches the dispatch below.
            AppConfig.getInstance().saveConfig();
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
        // This dispatch runs whether or not the save worked, so a failure appears only in the log.
        worker.dispatch(StringDecoder.decode(""), request, response);
    }

    private void showNotificationSettings() {
        request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode("")));
        // The two-argument lookup passes a fallback for when the key has no stored value.
        request.setAttribute(StringDecoder.decode("")  , AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")));
        dispatchToJsp(StringDecoder.decode(""));
    }
}
