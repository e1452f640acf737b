/*
 * Keeps one lazily created license view for the process: update() asks LicenseChecker2 for the
 * license type and reads the user limit from AppConfig, and the tier checks compare that stored
 * type against the numeric constants below.
 */
package com.velronia.wefmanager.bean;

import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.v.LicenseRenewal;

public class LicBean {

	public static final byte LC_NONE = 0; 
	public static final byte LC_PERSONAL = 1; 
	public static final byte LC_PRO = 2; 
	public static final byte LC_ENT = 3; 
	public static final byte LC_TRIAL = 100; 
	
	private static LicBean me = null;
	/**
	 * -1 marks a type not yet loaded; getLicType calls update() again for as long as the field
	 * still holds this value.
	 */
	private int licType = -1;
	private int userCount; 
	
	public static LicBean getInstance() {
		if ( me == null ) {
			me = new LicBean();
		}
		return me;
	}
	
	/**
	 * Constructor 
	 */
	private LicBean() {
		userCount = Integer.MAX_VALUE;
		update();
	}

	public void resetLic() {
		update();
	}
	
	public int getLicType() {
		if ( licType == -1 ) update();
		return licType;
	}
	 
	public void update() {
		
		LicenseChecker2 licChecker = new LicenseChecker2(); 
		this.licType = licChecker.getLicenseStatus(true);
		userCount = AppConfig.getInstance().getIntValue("userCount", Integer.MAX_VALUE);
		// The renewal check runs after the config read, so a renewal state of 1 overrides any
		// configured "userCount".
		LicenseRenewal lr = new LicenseRenewal(); 
		// A license state of 1 lifts the user count limit
		if ( lr.getLicenseState() == 1 ) { 
			userCount = Integer.MAX_VALUE;
		}
	}
	
	public boolean isProOrHigher() {
		// The comparison is numeric, so LC_TRIAL (100) passes this check and isEntOrHigher as
		// well.
		if ( this.licType >= LC_PRO) {
			return true;
		}
		return false;
	}
	 
	public boolean isEntOrHigher() {
		if ( this.licType >= LC_ENT ) {
			return true;
		}
		return false;
	} 

	public int getUserCount() {
		return userCount;
	} 
}
