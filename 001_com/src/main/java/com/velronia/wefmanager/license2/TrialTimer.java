package com.velronia.wefmanager.license2;

import com.velronia.core.errors.StoreException;
import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.Settings;
import unnamed.StringDecoder;

import java.util.prefs.Preferences;

public class TrialTimer {
	
	private static final String prefKey = FileUtils.toKey(StringDecoder.decode(""));
	
	/**
	 * Writes the current time into the "fuse" setting when it is not set, and lowers
	 * the "fuse" setting to the recorded start time when it is later than that.
	 */
	private void checkFuse() {
		
		try {
			
			String startup = Settings.getInstance().getValue("fuse", StringDecoder.decode(""));
			
			long fuse = Long.parseLong(startup);
			long currentTime = loadStartTime();
			
			// Write the current time if not already there
			if ( fuse == -1 ) {
				if ( !Settings.getInstance().set("fuse", "" + System.currentTimeMillis()) ) {
					Settings.getInstance().define("fuse", "" + System.currentTimeMillis(), (short) 2);
				}
				Settings.getInstance().save();
			}
			
			if ( fuse > currentTime ) {
				// reset the fuse
				if ( !Settings.getInstance().set("fuse", "" + currentTime) ) {
					Settings.getInstance().define("fuse", "" + currentTime, (short) 2);
				}
				Settings.getInstance().save();
			}			
		}
		catch (StoreException e) {
			Logger2.log(40000, this, StringDecoder.decode(""));
			return;
		}
	}

	public TrialTimer() {
		// Make sure the fuse settings are valid
		checkFuse();
	}

	public void recordTime() {

		Preferences prefs = Preferences.userRoot();
		prefs.put(prefKey, "" + System.currentTimeMillis());
	}

	private long loadStartTime() {

		Preferences prefs = Preferences.userRoot();
		String fromPrefs = prefs.get(prefKey, "0"); // Assume its not set by default
		String now = "" + System.currentTimeMillis();

		try {
			if (fromPrefs == null || fromPrefs.equals("0")) {
				prefs.put(prefKey, now);
				return Long.parseLong(now);
			}
			return Long.parseLong(fromPrefs);

		}
		catch (Exception ex) {
		}

		return System.currentTimeMillis();
	}
}
