/*
 * Routes a request at startup through a chain of checks, and each check can end the request with a
 * forward or redirect. A TrialTimer is created first. If WebappGuard reports that a restore is
 * needed, one restore is tried, and a need that remains ends in an alert redirect. Then come the
 * setup check and the password-expiry check. After those, dispatcher.getState() picks the page:
 * state 2 checks the stored licence key, states with bit 1 set choose between pre-login, intro
 * video and main pages, and any other state goes to a default page.
 */
package com.velronia.wefmanager.actions;

import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.config.UserRegistry;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.util.BitMask;
import com.velronia.util.FileUtils;
import com.velronia.wefmanager.branding.BrandSettings;
import com.velronia.wefmanager.license.LicenseManager;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license2.TrialTimer;
import com.velronia.wefmanager.license2.WebappGuard;
import com.velronia.wefmanager.users.UserFlags;

import unnamed.StringDecoder;

import java.io.File;

public class StartupHandler extends BaseHandler {
	
	/**
	 * Deletes the file at a resolved path without checking the result, then resets the branding
	 * settings.
	 */
	private void clearTempFile() {
		String path = FileUtils.resolvePath(StringDecoder.decode("")); 
		new File(path).delete();
		BrandSettings.getInstance().reset(true);
	}
	
	
	
	
	/**
	 * Returns true only after issuing a redirect, so the caller must stop handling the request.
	 * Users with an empty or "Unknown" password, no stored time (zero or less), or OAuth enabled
	 * never expire.
	 */
	private boolean isPasswordExpired() {
		String uid = dispatcher.getUserName();
		String pwd = UserRegistry.getInstance().getPassword(uid);
		if (pwd.equals("") || pwd.equals("Unknown"))
			return false;
		
		long pwdSetTime = UserRegistry.getInstance().getLastAccess(uid);
		// A stored time of exactly 1 forces a reset whatever the expiry setting is.
		boolean forcePwdReset = (pwdSetTime == 1L);
		if (pwdSetTime <= 0)
			return false;
		
		if (OAuthConfig.getInstance().isEnabled())
			return false;
		
		int expDays = Settings.getInstance().getInt("pwdExpirationDays" 
				, 0);
		
		if (!forcePwdReset && expDays <= 0) 
			return false;
		
		// Adds expDays whole days in milliseconds to the set time, e.g. 90 days adds 7,776,000,000
		// ms; the password stays valid while that sum is at or after the current time.
		if (!forcePwdReset && pwdSetTime + 86400000L * expDays >= System.currentTimeMillis()) 
			return false;
		
		redirect(getFullUrl() + StringDecoder.decode(""));
		return true;
	}

	
	
	@Override
	public boolean execute() {
		new TrialTimer();
		// The restore is tried once; the second needsRestore check tells whether it worked.
		if (WebappGuard.getInstance().needsRestore()) {
			WebappGuard.getInstance().restoreWebapp(false);
		}
		
		if (WebappGuard.getInstance().needsRestore()) {
			String url = FileUtils.resolvePath(StringDecoder.decode(""));
			setAlertAndRedirect(StringDecoder.decode(""), url);
			return true;
		}
		
		if (dispatcher.needsSetup(request)) {
			dispatcher.forward(StringDecoder.decode(""), request, response);
			return true;
		}

		
		/*
		 * If password is expired, do not allow any further access
		 */
		if (isPasswordExpired())
			return true;

		
		int i = dispatcher.getState();

		// In state 2, a non-blank key that checkKey rates non-zero goes to one page and anything
		// else to another. A result below 2 also clears the temporary file and branding settings,
		// after the forward.
		if (i == 2) {
			String key = Settings.getInstance().getValue(FileUtils.resolvePath(StringDecoder.decode("")), "");
			String sm = Settings.getInstance().getValue(FileUtils.resolvePath(StringDecoder.decode("")), "");
			int gateCount = new LicenseManager().getUserCount();
			int j = (new LicenseChecker()).checkKey(key, sm, gateCount);
	
			if (key != null && key.trim().length() != 0 && j != 0)
				dispatcher.forward(StringDecoder.decode(""), request, response);
			else
				dispatcher.forward(StringDecoder.decode(""), request, response);
			
			if (j < 2) {
				clearTempFile();
			}
		} else if ((i & 1) == 1) {
			// Flag bit 256 in the flags setting requires a pre-login step, and showIntroVideo is
			// true unless the key exists and is false. A user without flag 2 gets the pre-login
			// page first, and then a user without flag 1 gets the intro video.
			boolean preloginRequired = BitMask.hasAllLongBits(Settings.getInstance().getLong("flags", 0L)
					, 256L);
			boolean showIntroVideo = !(Settings.getInstance().containsKey("showIntroVideo") && 
				(!Settings.getInstance().getBoolean("showIntroVideo")));
			
			if (preloginRequired && (!UserFlags.getInstance().hasFlag(dispatcher.getUserName(), 2L))) {
				dispatcher.forward(StringDecoder.decode(""), request, response);
			} else if (showIntroVideo && (!UserFlags.getInstance().hasFlag(dispatcher.getUserName(), 1L))) {
				dispatcher.forward(StringDecoder.decode(""), request, response);
			} else {
				dispatcher.forward(StringDecoder.decode(""), request, response);
			}
		} else
			dispatcher.forward(StringDecoder.decode(""), request, response);
		
		return true;
	}
}
