package com.velronia.sradef.backup;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.EmailSettings;
import com.velronia.watchdog.api.KennelKeeper;

import unnamed.StringDecoder;

public abstract class LicenseRenewer {
	
	protected abstract long getExpiryTime();
	protected abstract String getSoftwareVersion();
	protected abstract String getCompanyName();



	/**
	 * Expiry of 0 means no expiration
	 * @return
	 */
	protected boolean hasValidExpiry (){
		long expiryTimestamp = getExpiryTime();
		if (expiryTimestamp == 0) {
			return true;
		}
		
		if (expiryTimestamp > System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Tells whether the license key was refreshed or not.  Returns false if there was no need to refresh or 
	 * was not possible to refresh
	 * @return
	 */
	public boolean refreshLicense() {
		EmailSettings mailSettings = new EmailSettings();
		
		if (mailSettings.getTimestamp() > System.currentTimeMillis() - (7L * 24 * 60 * 60 * 1000)) {			// 7 days = week
			return false;
		}
		
		if (mailSettings.isEnabled()) {
			if (mailSettings.getExtra() != null && mailSettings.getExtra().length() > 0) {
				KennelKeeper keeper = new KennelKeeper();
				if (!hasValidExpiry()) {			// Expired
					try {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						keeper.deleteAccount(mailSettings.getExtra());
					} catch (VelroniaException e) {
						LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
					}
					
					
					mailSettings.setExtra("");
					mailSettings.setEnabled(false);
					mailSettings.save();
					return false;
				}
				
				try {
					if (!keeper.updateSerialCompanyAndSupportExp(mailSettings.getExtra(), getCompanyName(), getSoftwareVersion(), getExpiryTime())) {
						mailSettings.setExtra("");
						mailSettings.setEnabled(false);
						mailSettings.save();

						LoggingFW.log(20000, this, StringDecoder.decode(""));
						return false;
					}
					
					mailSettings.setTimestamp(System.currentTimeMillis());
					mailSettings.save();
					LoggingFW.log(20000, this, StringDecoder.decode(""));
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
					return false;
				}
				
				return true;		// Changes have been made
			}
		}
		
		return false;		// Not enough info to proceed
	}
	

	/**
	 * Moves the last check time back 30 days so that the next refresh runs again.
	 */
	public void resetLicenseCheck() {
		EmailSettings mailSettings = new EmailSettings();
		if (!mailSettings.isEnabled() || mailSettings.getExtra().trim().length() == 0) {
			return;
		}
		
		mailSettings.setTimestamp(System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000));
		mailSettings.save();
	}

}
