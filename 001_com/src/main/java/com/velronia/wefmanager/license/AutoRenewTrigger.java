package com.velronia.wefmanager.license;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;
import com.velronia.watchdog.HangMonitor;
import com.velronia.watchdog.Probe;
import unnamed.StringDecoder;

/**
 * Once a day, after the renewal hour, runs the renewal check of the
 * LicenseManager, which purchases the license when auto renewal is enabled
 * and the renewal is due.
 */
public class AutoRenewTrigger implements Probe {

	long nextCheckTime;

	private static final String triggerName = "AutoRenewTrigger";

	private static AutoRenewTrigger instance = null;

	public static AutoRenewTrigger getInstance() {
		if (instance == null) {
			instance = new AutoRenewTrigger();
		}
		return instance;
	}

	private AutoRenewTrigger() {
		HangMonitor.getInstance().addProbe(this);
	}

	@Override
	public String getName() {
		return StringDecoder.decode("");
	}

	@Override
	public void runCheck(boolean flush) {
		if (flush) {
			return;
		}
		try {
			if (System.currentTimeMillis() < nextCheckTime) {
				Logger2.log(10000, triggerName,
				StringDecoder.decode("")) ;
				return;
			}
			LicenseManager manager = new LicenseManager();
			boolean isAfterRenewHr = manager.isAfterRenewalHour();
			if (isAfterRenewHr == false) {
				// Only run at or after the renewal hour. Otherwise skip
				return;
			}

			Logger2.log(10000, triggerName,
			StringDecoder.decode("")); 

			nextCheckTime = FileUtils.startOfDay(System.currentTimeMillis() + 24*60*60*1000L);
			int autoRenewResult = manager.runRenewalCheck();
			Logger2.log(10000, triggerName,
			StringDecoder.decode("") + autoRenewResult) ;
		} catch (Throwable th) {
			Logger2.log(40000 , this, StringDecoder.decode("") + th.getMessage());
		}
	}
}
