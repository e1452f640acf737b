/*
 * Feeds the registration page with license-derived values. Registration is enabled only when the
 * checker reports status 3 and either a subscription exists or the product id, an expiry time, is
 * still in the future. getProductId returns 0 for subscribers and a fixed past timestamp when
 * status is not 3 or the expiry is too small. Otherwise it returns the cached expiry, forcing a
 * refresh when the last check is over an hour old.
 */
package com.velronia.wefmanager.actions;

import com.velronia.util.NetworkUtils;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.handlers.RegistrationPage;
import com.velronia.watchdog.api.KennelKeeper;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license2.TrialManager;
import com.velronia.wefmanager.license.LicenseManager;

import unnamed.StringDecoder;

import java.util.GregorianCalendar;

/**
 * Servlet to handle registration
 */
public class LicenseGuard extends RegistrationPage {

	@Override
	protected boolean isRegistrationEnabled() {
		LicenseChecker lc = new LicenseChecker();
		if (lc.getLicenseStatus(true) != 3)
			return false;
		LicenseManager lp = new LicenseManager();
		if( lp.isSubscribed() )
			return true;
		// Subscribers already returned true above, so this compares either the trial expiry or the
		// fixed past timestamp with now.
		if (getProductId() > System.currentTimeMillis())
			return true;
		return false;
	}

	/**
	 * Returns the server host name
	 * 
	 * @return the server host name
	 */
	@Override
	protected String getServerHost() {
		// Joins a decoded prefix with the MAC address reported by NetworkUtils.
		return "" + StringDecoder.decode(
				"") + NetworkUtils.getMacAddress(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the server type constant
	 * 
	 * @return the server type constant
	 */
	@Override
	protected KennelKeeper.WatchdogServerType getServerType() {
		return KennelKeeper.WatchdogServerType.wst_SynaMan;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.handlers.RegistrationPage#getCompanyName()
	 */
	@Override
	protected String getCompanyName() {
		return Settings.getInstance()
				.getString("company");
	}

	@Override
	public long getProductId() {

		// If we are subscribed, return 0.
        LicenseManager lp = new LicenseManager();
        if( lp.isSubscribed() )
        	return 0;
        
		LicenseChecker lc = new LicenseChecker();
		if (lc.getLicenseStatus(true) != 3) 
			return new GregorianCalendar(2000, 1, 1).getTimeInMillis();
		
		// 3600 * 1000 is one hour in milliseconds. A last check older than that forces the expiry
		// to be fetched again.
		boolean force = TrialManager.getInstance().getLastCheckTime() < System.currentTimeMillis() - 3600 * 1000;
		long exp = TrialManager.getInstance().getCachedExpiry(force);
		// Values under 100000 ms count as no real expiry. For example, 0 maps to the fixed past
		// timestamp rather than to the epoch.
		if (exp < 100000)
			return new GregorianCalendar(2000, 1, 1).getTimeInMillis();
		return exp;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.velronia.sradef.handlers.RegistrationPage#getProductName()
	 */
	@Override
	protected String getProductName() {
		return Settings.getInstance()
				.getString(""); //$NON-NLS-1$
	}

}
