/*
 * Serves the license status page and always returns true from execute. Below license level 2 it
 * alerts and redirects. A matching action parameter registers the license by writing a setting and
 * forwarding. Otherwise it loads the cached expiry, publishes status attributes and redirects to
 * one of two pages. Each successful load also starts a background thread that waits 20 minutes,
 * then resets the trial check and forces a fresh expiry lookup.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.license2.TrialManager;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.StatusText;

import unnamed.StringDecoder;

/**
 * LicenseActivationAction shows and updates the license status
 * <p>
 * 
 */

public class LicenseActivationAction extends BaseDiagnosticServlet {

    @Override
    public boolean execute() {

        // Levels 0 and 1 never reach registration or status loading.
        if (LicenseLimits.getInstance().getLevel() < 2) {
            setAlertAndRedirect(StringDecoder.decode(""),
                            StringDecoder.decode(""));
            return true;
        }

        // Is this a registration?
        String action = request.getParameter(StringDecoder
                        .decode(""));
        if (action != null && action.equals(StringDecoder.decode(""))) {
            registerLicense();
            return true;
        }

        // Otherwise load the current license information.

        loadLicenseInfo();
        return true;
    }

    /**
     * Called to load the current license and check if it can be updated
     */
    private void loadLicenseInfo() {

        // This unforced read supplies both the expiry comparison and the formatted date below.
        long lExpiry = TrialManager.getInstance().getCachedExpiry(false);

        // When the attributes cannot be applied, only the error page is shown and no status
        // attributes are set.
        if (!TrialManager.getInstance().applyLicenseAttributes(request, 15))
            showError();
        else {
            request.setAttribute(StringDecoder
                            .decode(""),
                            StatusText.getInstance().toDisplayText(true)
                                            + StringDecoder.decode(""));

            // Expiry is in epoch milliseconds, so any past value, including 0, takes the expired
            // branch.
            if (lExpiry < System.currentTimeMillis()) {
                request.setAttribute(StringDecoder
                                .decode(""),
                                StringDecoder.decode(""));
            } else {
                request.setAttribute(StringDecoder.decode(""), "");
            }

            // The attribute must be present and parse as a float, or toString or parseFloat
            // throws. A value of 0 or below, such as "0.0", shows the error page and skips the
            // date, the redirect and the recheck.
            if (Float.parseFloat(request
                            .getAttribute(StringDecoder.decode("")).toString()) <= 0) {
                // Do not show the table if there is an error retrieving the status
                LoggingFW.log(40000, this, StringDecoder.decode(""));
                showError();
                return;
            }

            // License expiry date
            request.setAttribute("",
                            FileUtils.formatDateTime(lExpiry));

            request.setAttribute(StringDecoder
                            .decode(""),
                            StringDecoder.decode(""));

            // The parameter is read twice, and the null test comes first so equals is never called
            // on null.
            if (request.getParameter(StringDecoder.decode("")) != null
                            && request.getParameter(StringDecoder.decode(""))
                                            .equals(StringDecoder.decode(""))) {

                redirectTo(StringDecoder.decode(""));

            } else {

                redirectTo(StringDecoder.decode(""));
            }

            // Runs after the redirect, so every successful status load starts its own recheck
            // thread.
            scheduleRecheck();


        }

    }

    private void scheduleRecheck() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // 1200000 ms is 20 × 60 × 1000.
                    Thread.sleep(1200000); // wait 20 minutes
                    TrialManager.getInstance().resetLastCheck();
                    // The last-check time is reset first, then true makes the expiry be looked up
                    // again rather than served from cache.
                    TrialManager.getInstance().getCachedExpiry(true);

                } catch (InterruptedException e) {
                }
            }
        };

        new Thread(task).start();

    }

    private void registerLicense() {
        try {
            // When set reports false, the setting is defined instead. save runs in both cases, and
            // an InvalidInputException from any of these calls is logged before the forward still
            // happens.
            if (!Settings.getInstance().set(StringDecoder.decode(""),
                            StringDecoder.decode("")))
                Settings.getInstance().define(StringDecoder.decode(""),
                                StringDecoder.decode(""),
                                (short) 4);
            Settings.getInstance().save();
        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this,
                            StringDecoder.decode(""));
        }

        // Fall through to reload the status
        dispatcher.forward(StringDecoder.decode(""),
                        request, response);
    }
}
