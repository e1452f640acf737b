/*
 * Caches the license level and the allowed user count in a lazily created singleton. loadSettings
 * reads the level from LicenseChecker and the user count from Settings, then raises the count to
 * Integer.MAX_VALUE for license type 1. refresh simply runs loadSettings again.
 */
package com.velronia.wefmanager.branding;

import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.license.LicenseManager;
import com.velronia.wefmanager.license2.LicenseChecker;

public class LicenseLimits {

	public static final byte freeLevel = 0;
	public static final byte basicLevel = 1;
	public static final byte proLevel = 2;
	public static final byte enterpriseLevel = 3;
	public static final byte bulkLimit = 100;

	/**
	 * A value of -1 means not loaded. getLevel reloads in that case, while isProLevel and
	 * isEnterpriseLevel compare the stored value directly.
	 */
	private int level = -1;
	private int userLimit = Integer.MAX_VALUE ;
	private static LicenseLimits instance = null;
	

	public static LicenseLimits getInstance() {
		if(instance == null) {
			instance = new LicenseLimits();
		}
		return(instance);
	}

	private LicenseLimits() {
		loadSettings();
	}

	public boolean isProLevel() {
		// Levels compare by order, so enterprise (3) also counts as pro.
		if(level >= proLevel) {
			return(true);
		} else {
			return(false);
		}
	}

	public int getLevel() {
		if(this.level == -1) {
			loadSettings();
		}
		
		return level;
	}

	public boolean isEnterpriseLevel() {
		if(level >= enterpriseLevel) {
			return(true);
		} else {
			return(false);
		}
	}

	public int getUserLimit() {
		return userLimit;
	}

	public void loadSettings() {
		this.level = new LicenseChecker().getLicenseStatus(true);
		this.userLimit = Settings.getInstance().getInt("userCount", Integer.MAX_VALUE);

		// License type 1 has no limit on the user count
		LicenseManager lic = new LicenseManager();
		if(lic.getLicenseType() == 1) {
			this.userLimit = Integer.MAX_VALUE;
		}
	}
	
	public void refresh() {
		loadSettings();
	}
}
