/*
 * Keeps the "fuse" config timestamp from being later than an install time stored in the user
 * Preferences, and runs the check whenever a TrialFuse is constructed. The install time is
 * recorded on first use and can be moved to the current time with resetInstallTime.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import java.util.prefs.Preferences;

import unnamed.StringDecoder;

public class TrialFuse {

	private static final String installTimeKey = FileUtil2.deriveKey(StringDecoder.decode(""));
	
	public TrialFuse(){
		super();
		enforceFuse();
	}
	
	private void enforceFuse() {
		try {
			long fsLimit = Long.parseLong(AppConfig.getInstance().getStringValue("fuse", StringDecoder.decode("")));
			long oninstall = getInstallTime();
			// A value of -1 means no fuse has been stored, so the current time is saved; the local
			// fsLimit stays -1, so the next check does not fire on this call.
			if ( fsLimit == -1 ) {
				// No fuse stored yet: record the current time
				if ( ! AppConfig.getInstance().setConfigValue("fuse", "" + System.currentTimeMillis())) {
					AppConfig.getInstance().addConfigValue("fuse", "" + System.currentTimeMillis(), (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}
			// For example, a fuse of 2000 with an install time of 1500 is lowered to 1500.
			if ( fsLimit > oninstall ) {
				// The fuse may not be later than the recorded install time
				if ( ! AppConfig.getInstance().setConfigValue("fuse", "" + oninstall)) {
					AppConfig.getInstance().addConfigValue("fuse", "" + oninstall, (short) 2);
				}
				AppConfig.getInstance().saveConfig();
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}
	
	/**
	 * The first call stores the current time under the key; an unparsable stored value yields the
	 * current time without being saved.
	 */
	private long getInstallTime() {
		long installTime = 0;
		Preferences prefs = Preferences.userRoot();
		String prefstr = prefs.get(installTimeKey, "0");
		String nowstr = "" + System.currentTimeMillis();
		try {
			if (prefstr == null || prefstr.equals("0")) {
				prefs.put(installTimeKey, nowstr);
				installTime = Long.parseLong(nowstr);
			}else{
				installTime = Long.parseLong(prefstr);
			}
		}catch(Exception e){
			installTime = System.currentTimeMillis();
		}
		return installTime;
	}
	
	public void resetInstallTime(){
		Preferences prefs = Preferences.userRoot();
		prefs.put(installTimeKey, "" + System.currentTimeMillis());
	}
}
