/*
 * Routes a user who reaches the home handler to the next view. It first checks that the web root
 * is current, then picks a target in this order: a pending redirect, password expiry, then the
 * worker's access level. Level 2 gets a license check, any level with bit 1 set goes through
 * first-login password checks, and any other level gets a plain dispatch. Each call ends in one
 * error display, redirect or dispatch, and handle always returns true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.users.UserFlagsManager;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.util.TrialFuse;
import com.velronia.wefmanager.util.WebRootUpdater;
import com.velronia.wefmanager.v.LicenseRenewal;

import java.io.File;

import unnamed.StringDecoder;

public class Home extends RequestHelper {
	/**
	 * The Brander reinit runs whether or not the delete succeeds, so a missing file still causes a
	 * reload.
	 */
	private void deleteFileAndReinitBrander() {
		final String path = FileUtils.resolvePath(StringDecoder.decode(""));
		final File file = new File(path);
		file.delete();
		Brander.getInstance().init(true);
	}

    @Override
	public boolean handle() {
    	final TrialFuse trialFuse = new TrialFuse();

    	// Update the web root
    	if (WebRootUpdater.getInstance().needsUpdate()) {
    		// Give it another chance; try to run the webroot updater once more time
    		WebRootUpdater.getInstance().applyUpdate(false);
    	}
    	// Checked again after the retry, and if the update still has not applied, an error built
    	// from a resolved path is shown and no routing follows.
    	if (WebRootUpdater.getInstance().needsUpdate()) {
    		final String message = FileUtils.resolvePath(StringDecoder.decode(""));
    		displayError(StringDecoder.decode(""), message);
    		return true;
    	}

        // redirectIfPasswordExpired is tried only when no redirect is pending, and because it has
        // already sent its own redirect when it returns true, that branch has no body.
        if (worker.isRedirectNeeded(request)) {
            worker.dispatch(StringDecoder.decode(""), request, response);
        } else if (redirectIfPasswordExpired()) {
        } else if (worker.getAccessLevel() == 2) {
        	// Check the license first.
    		final String key = AppConfig.getInstance().getStringValue(FileUtils.resolvePath(StringDecoder.decode("")), "");
    		final String amt = AppConfig.getInstance().getStringValue(FileUtils.resolvePath(StringDecoder.decode("")), "");
    		final int gracePeriod = new LicenseRenewal().getGraceDays();
        	final int status = new LicenseChecker2().checkKey(key, amt, gracePeriod);
        	// A null or blank key always takes the second view, even when the status is nonzero.
        	if (key != null && key.trim().length() != 0 && status != 0) {
        		worker.dispatch(StringDecoder.decode(""), request, response);
        	} else {
           		worker.dispatch(StringDecoder.decode(""), request, response);
        	}
        	// This runs after the dispatch no matter which view was chosen, so status 0 or 1
        	// resets the branding and status 2 or more keeps it.
        	if (status < 2) {
        		deleteFileAndReinitBrander();
        	}
    	} else if ((worker.getAccessLevel() & 1) == 1) {
    		// For regular users, check if the user must change the password after the first login
    		final boolean forceUserResetAfter1stLogin = BitUtils.hasBits(AppConfig.getInstance().getLongValue("", 0L), 256L);
			final boolean skipThisCheck = AppConfig.getInstance().isConfigured("") && !AppConfig.getInstance().getBooleanValue(""); 
    		// A user without flag 2 gets the forced-reset view, and otherwise a missing flag 1
    		// picks the next view unless the boolean setting exists and is false.
    		if (forceUserResetAfter1stLogin && !UserFlagsManager.getInstance().isFlagUp(worker.getUserName(), 2L)) {
                worker.dispatch(StringDecoder.decode(""), request, response);
    		} else if (!skipThisCheck && !UserFlagsManager.getInstance().isFlagUp(worker.getUserName(), 1L)) {
           		worker.dispatch(StringDecoder.decode(""), request, response);
    		} else {
                worker.dispatch(StringDecoder.decode(""), request, response);
    		}
    	} else {
        	worker.dispatch(StringDecoder.decode(""), request, response);
        }

      return true;
    }

    /**
     * Redirects if needed and returns true if it needs to be redirected
     */
    private boolean redirectIfPasswordExpired() {
    	final String userName = worker.getUserName();
    	final String password     = com.velronia.sradef.config.SecurityManager.getInstance().getPassword(userName);
    	final String defPassword = ""; 
    	if (password.equals("") || password.equals(defPassword)) return false;

    	final long lastModDate = com.velronia.sradef.config.SecurityManager.getInstance().getLastModifiedDateForPassword(userName);
    	// A date of exactly 1 skips both expiry-day checks below, so it leads to the redirect
    	// unless OAuth is enabled, while dates of 0 or less return false first.
    	final boolean NEVER_EXPIRE = lastModDate == 1L;
    	if (lastModDate <= 0) {
    		return false; 
    	}
 
    	if (OAuthConfig.getInstance().isEnabled()) {
    		return false;
    	}
    	
   		final int expireDays = AppConfig.getInstance().getIntValue("", 0);
   		if (!NEVER_EXPIRE && expireDays <= 0) {
   			return false;
   		}
   			
    	
    	// The L suffix keeps the product in long range, since 86400000 * 25 already exceeds int.
    	// With 90 days, a password changed at T stays valid until T + 7776000000 ms, and after
    	// that the redirect fires.
    	if (!NEVER_EXPIRE && (expireDays > 0 && (lastModDate + (86400000L * expireDays) >= System.currentTimeMillis()))) {
    		return false;
    	}
    	sendRedirect(getConnectingUrlWithPath()+StringDecoder.decode(""));
    	return true;
    }
}
