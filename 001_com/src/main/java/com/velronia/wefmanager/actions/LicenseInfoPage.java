/*
 * Fills request attributes that describe the installed license and forwards to a license view.
 * execute stores a string and a table through the base class and runs its execute first. One
 * action value only triggers a support-expiration notification. Otherwise execute reads the stored
 * key and queries LicenseChecker, LicenseManager and TrialManager for status, subscription, user
 * count, expiry and license type. updateLicenseInfo adds expiry details for users of level 2 or
 * higher, and a final flag decides whether the authorized section is shown.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.Settings;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.wefmanager.license.LicenseManager;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license2.TrialManager;
import com.velronia.wefmanager.util.AutoUpdater;

import unnamed.StringDecoder;

public class LicenseInfoPage extends BaseDiagnosticServlet {

	@Override
	public boolean execute(){		
		storeString(StringDecoder.decode(""));
		storeTable(new String[][] {
			new String[] {"", StringDecoder.decode("")},
			new String[] {StringDecoder.decode(""), StringDecoder.decode("")}
		});
		
		super.execute();
	
		String action   = request.getParameter(StringDecoder.decode(""));
		
		if(action != null && action.equals(StringDecoder.decode(""))){
			
			// The notification status is appended to the forward target, and no license attributes
			// are computed in this branch.
			int status = AutoUpdater.getInstance().notifyAdminAboutSupportExpiration();
			
			forwardWithoutParams(StringDecoder.decode("") + status);
			return true;
		}
		
    	request.setAttribute(StringDecoder.decode(""),      StringDecoder.decode(""));
        // The key is trimmed here, so surrounding whitespace does not affect the 31 and 41 length
        // checks below.
        String key = Settings.getInstance().getValue("", StringDecoder.decode("")).trim();
       	request.setAttribute("", Settings.getInstance().getValue("", StringDecoder.decode("")).trim());
        
        String virtualPath = dispatcher.getRequestedView();
        if (virtualPath == null) {
        	virtualPath = "";
        }
        
        // Only a user level of exactly 2 receives the raw key, while the later checks accept any
        // level of 2 or more.
        if(dispatcher.getUserLevel() == 2){
	        request.setAttribute(StringDecoder.decode(""), key);
        }
        
		
        LicenseChecker lc = new LicenseChecker();
        int licStatus = lc.getLicenseStatus(true);
		
		boolean isWebTopKey = false;
        LicenseManager lm = new LicenseManager();
        boolean isValidKeyInFile = lm.isSubscribed();

        // A blocked license sets its attributes and redirects at once, skipping the subscription,
        // expiry and authorization handling.
        if(lc.isLicenseBlocked()){
        	request.setAttribute(StringDecoder.decode(""), "");
        	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        	request.setAttribute(StringDecoder.decode(""), "");
        	redirectTo(StringDecoder.decode(""));
        	return true;
        }

		if(isValidKeyInFile){
	        isWebTopKey = true;
			if(isWebTopKey){
		        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + lm.getUserCount() + StringDecoder.decode(""));
		        // A key timestamp of 0 selects a fixed message; any other value is formatted as a
		        // date.
		        if(lc.getKeyTimestamp(key, false) == 0){
			        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));		        	
		        } else {
			        request.setAttribute(StringDecoder.decode(""), FileUtils.formatDate(lc.getKeyTimestamp(key, false)));
			        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		        }
			} else {
				request.setAttribute(StringDecoder.decode(""), "");
			}
		} 
		
		boolean isAuthorized = dispatcher.getUserLevel() >= 2;
		
		// Type 2 licenses shown to users of level 2 or more get auto-renew attributes. The payment
		// attribute is added only when the gateway reports it is available.
		if(lm.getLicenseType() == 2 && isAuthorized){
				
			if(VelroniaPaymentGateway.getInstance().isAvailable()){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			String noAdmin = lm.isAutoRenewEnabled() ? "" : StringDecoder.decode("");
	        request.setAttribute(StringDecoder.decode(""), noAdmin);

		}
		
		// evalKey is passed as false, so a key that is not subscribed goes straight to the trial
		// expiry checks.
		updateLicenseInfo(key, false, isValidKeyInFile);
		
		boolean renewSRFailed = false;
        // Only keys of 31 or 41 characters get a key-specific message. A 31-character key is
        // judged by whether its 16th character is '2'. A 41-character key must split into 6
        // tokens, and its second token selects the message; only this form can set renewSRFailed.
        if(key.length() == 31 || key.length() == 41){
        	if(key.length() == 31){
		        request.setAttribute(StringDecoder.decode(""), key.toCharArray()[15] == '2' ? StringDecoder.decode("") : StringDecoder.decode(""));
        	} else {
                Tokenizer tokens3 = new Tokenizer(key, "");
                if(tokens3.countTokens() == 6){
    		        request.setAttribute(StringDecoder.decode(""), lc.getStatusMessage(tokens3.tokenAt(1)));
    				renewSRFailed = licStatus == 2 && isAuthorized;
                } else {
    		        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));	        	
                }
        	}
	        
	        // License status 2 to 10 withdraws authorization for keys of these lengths, but a
	        // fallback key restores it below.
	        if(licStatus > 1 && licStatus <= 10){
	        	isAuthorized = false;
	        }
        } else {
	        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		boolean isProKey = lm.getLicenseType() == 2;
    	if(isProKey){
    		request.setAttribute(StringDecoder.decode(""), "" + isProKey);
    	}
		
		if(lc.isFallbackKeyUsed()){
			isAuthorized = true;
		}
		
		if(isAuthorized){
	        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else if(renewSRFailed){
	        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));	        	
		}
		
		redirectTo(StringDecoder.decode(""));
		return true;
	}


	/**
	 * Sets the attributes describing the key expiration for authorized users.
	 */
	private void updateLicenseInfo(String key, boolean evalKey, boolean isSubscribed) {
		
		// Users below level 2 get no expiry attributes. A subscribed key, then an evaluation key,
		// each sets two attributes and returns before the trial checks.
		if(dispatcher.getUserLevel() >= 2){
			if(isSubscribed){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""),        "");
				
				return;
	
			} else if(evalKey){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));				
				request.setAttribute(StringDecoder.decode(""),        "");
				
				return;
			}
			
	
	        // Trial data counts as stale when the last check is more than 300000 ms (5 minutes)
	        // old. Staleness is logged and passed to getCachedExpiry.
	        boolean isCacheExpired = TrialManager.getInstance().getLastCheckTime() < System.currentTimeMillis() - 300000L; // 5 minutes
	        if(isCacheExpired){
	        	LoggingFW.log(10000, this, StringDecoder.decode(""));
	        }
			long expiryMilli   = TrialManager.getInstance().getCachedExpiry(isCacheExpired);
			boolean isExpired;
			try {
				isExpired = TrialManager.getInstance().isExpired(false);
			} catch (VelroniaException e) {
				// If the expiry check fails, the license is marked expired and the duration and
				// renewal attributes are skipped.
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));	
				request.setAttribute(StringDecoder.decode(""), "" + (isExpired = true));
				return;
			}
					
			
			
			// Values below 1000 and exactly 1000 each pick a fixed message. A value above 1000 but
			// before the current time is formatted between two fixed strings, and a later one is
			// formatted alone; for example, a timestamp one day ahead takes the fourth branch.
			if(expiryMilli < 1000){
		      	request.setAttribute(StringDecoder.decode(""),  StringDecoder.decode(""));
			} else if(expiryMilli == 1000){
		      	request.setAttribute(StringDecoder.decode(""),  StringDecoder.decode(""));
			} else if (expiryMilli < System.currentTimeMillis()){
		      	request.setAttribute(StringDecoder.decode(""),  StringDecoder.decode("") + FileUtils.formatDuration(expiryMilli) + StringDecoder.decode(""));
			} else if (expiryMilli > 0){
	        	request.setAttribute(StringDecoder.decode(""),  FileUtils.formatDuration(expiryMilli));
			} else {
		      	request.setAttribute(StringDecoder.decode(""),  StringDecoder.decode(""));
			}
			
			request.setAttribute(StringDecoder.decode(""),        "" + isExpired);
			request.setAttribute(StringDecoder.decode(""),             StringDecoder.decode(""));
			
			boolean isWebTopKeyRecentlyRenewed = new LicenseManager().isRecentlyRenewed();
			if(!isWebTopKeyRecentlyRenewed){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
	    		
		}
	}
}
