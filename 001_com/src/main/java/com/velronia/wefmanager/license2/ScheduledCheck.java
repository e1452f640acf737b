/*
 * Adapts the inherited PeriodicCheck to the hang monitor's probe calls. Unless told the default
 * work is done, each runCheck starts a new thread running performCheck. The interval and company
 * are read from LicenseGuard and Settings on each call.
 */
package com.velronia.wefmanager.license2;

import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;
import com.velronia.sradef.backup.PeriodicCheck;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.actions.LicenseGuard;

import unnamed.StringDecoder;

public class ScheduledCheck extends PeriodicCheck implements Probe {



	private static ScheduledCheck INSTANCE = null;


	@Override
	protected String getStoredSetting() {
		return Settings.getInstance().getString("");
	}


	@Override
	public String getName3() {
		return StringDecoder.k("");
	}


	private ScheduledCheck() {
		super();
		HangMonitor.getInstance().addProbe(this);
	}


	@Override
	protected String getCompany() {
		String nm = Settings.getInstance().getString("company");
		return nm;
	}


	@Override
	public void runCheck(boolean defaultDone) {

		if(defaultDone) {
			return;
		}

		// Run the check on a separate thread
		Runnable r = new Runnable() {
			@Override
			public void run() {
				performCheck();
			}
		};
		Thread t = new Thread(r);
		t.start();
	}


	@Override
	protected long getIntervalMillis() {
		LicenseGuard lgx = new LicenseGuard();
		long millis = lgx.getCheckInterval();
		return millis;
	}


	public static ScheduledCheck getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ScheduledCheck();
		}
		return INSTANCE;
	}

}
