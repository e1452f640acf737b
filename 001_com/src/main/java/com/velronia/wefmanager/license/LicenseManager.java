package com.velronia.wefmanager.license;

import com.velronia.spg.ProductInfo;
import com.velronia.spg.PurchaseHolder;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.actions.PaymentCheckout;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.license2.AlertManager;
import com.velronia.wefmanager.license2.EmailSender;
import com.velronia.wefmanager.license2.ScheduledCheck;
import com.velronia.wefmanager.license2.LicenseChecker;
import com.velronia.wefmanager.license2.TrialManager;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.util.BitMask;
import com.velronia.util.FileUtils;
import com.velronia.util.NetworkUtils;
import com.velronia.logging.Logger2;
import com.velronia.common.store.StoreException;
import unnamed.StringDecoder;

import java.util.Calendar;
import java.util.Date;

/** 
 * This class provides a common access to all the collaborators involved in maintaining the license.
 */
public class LicenseManager {
	
	/** 
	 * Returns the number of users allowed. Returns zero (0) if the license is not subscribed.
	 */	
	public int getUserCount() {
		if ( isSubscribed() == false ) {
			return 0 ;
		}
		return Settings.getInstance().getInt("userCount", 0) ;
	}

	/**
	 * Renewal is due when the cached trial expiry lies between five days ago and three days from now.
	 * @return <state>true</state> if renewal is due. <state>false</state> if subscribed, if the license level is not 3, or if the expiry is outside that range.
	 */
	public boolean isRenewalDue() {
		if ( isSubscribed() ) {
			return false ;
		}
		
		/*
		 * Applies only to license level 3
		 */
		if ( LicenseLimits.getInstance().getLevel() != 3 ) {
			return false ;
		}
		long expTime = TrialManager.getInstance().getCachedExpiry(false) ;
	
		if ( (System.currentTimeMillis() - 5*24*3600*1000L) < expTime && expTime < (System.currentTimeMillis() + 3*24*3600*1000L)) {
			return true ;
		}
		return false ;
	}

	/**
	 * @return <state>true</state> if auto renewal is enabled, <state>false</state> otherwise
	 */
	public boolean isAutoRenewEnabled() {
		long flags = Settings.getInstance().getLong("flags", 0) ;
		return BitMask.isSet(flags, 4L) ;
	}

	/**
	 * Returns true if the cached trial expiry is later than 30 days ago.
	 * <p>Always false for subscriptions and for license levels other than 3.
	 * @return <state>true</state> if the expiry is within the past 30 days or in the future, <state>false</state> otherwise
	 */
	public boolean isRecentlyRenewed() {
		if ( isSubscribed() ) {
			return false ;
		}
		/*
		 * Applies only to license level 3
		 */
		if ( LicenseLimits.getInstance().getLevel() != 3 ) {
			return false ;
		}

		long expTime = TrialManager.getInstance().getCachedExpiry(false) ;
		if ( expTime > (System.currentTimeMillis() - 30*24*3600*1000L) ) {
			return true ;
		}
		return false ;
	}
	
	/**
	 * Load the license that is currently in effect
	 * @return
	 */
	public LicenseInfo loadLicense() {
		LicenseInfo result = new LicenseInfo();
		long flags = Settings.getInstance().getLong("flags", 0) ;
		result.autoRenew = BitMask.isSet(flags, 4L) ;
		result.subscribed= BitMask.isSet(flags, 8L) ;
		if ( BitMask.isSet(flags, 16L) ) {
			result.couponCode = "" ;
		} else {
			result.couponCode = "" ;
		}
		
		result.licenseModel = Settings.getInstance().getString("licModel") ;
		result.userCount = Settings.getInstance().getInt("userCount", 0) ;
		return result ;
	}

	/**
	 * Check if it is a premium license.
	 * @return <state>true</state> if current active license is a premium license
	 */
	public boolean isPremium() {
		long flags = Settings.getInstance().getLong("flags", 0) ;
		return ( BitMask.isSet(flags, 16L) ) ;
	}

	/**
	 * Attempts renewal when auto renewal is enabled, the license type is 2 and it is after the renewal hour.
	 * <p>A subscription close to its expiry is renewed at full price. Otherwise, if the renewal is due,
	 * a renewal is attempted, at 10% off while the trial has not yet expired.</p>
	 * @return 
	 * <ul>
	 *     <li>-1 if disabled</li>
	 *     <li> 2 if attempted but failed</li>
	 *     <li> 3 if not attempted, or attempted because the renewal was due</li>
	 *     <li> 1 if attempted and success</li>
	 *   </ul> 
	 */
	public int runRenewalCheck() {
		if ( isAutoRenewEnabled() == false ) {
			return -1 ;
		}
		
		if ( getLicenseType() != 2 ) {
			return -1 ;
		}
		
		if ( isAfterRenewalHour() == false ) {
			return -1 ;
		}
		
		if ( isNearExpiry() ) {
			return renewWithDiscount(0) ;
		} 
		
		if ( isRenewalDue() ) {
			int discount = 0 ;
			if ( TrialManager.getInstance().getCachedExpiry(false) > System.currentTimeMillis() ) {
				discount = 10 ; // 10% off
			}
			renewWithDiscount(discount);
		}
			
		return 3 ;
	}

	///////////////////////////////////////////////////////
	// Helper methods, such as notifications to the admin
	///////////////////////////////////////////////////////

	private void notifyAdmin(String sMsg) {
		String email = Settings.getInstance().getString("adminEmail") ;
		String appId = StringDecoder.decode("") ;
		String modeStr = isSubscribed() ? StringDecoder.decode("") : StringDecoder.decode("") ;
		
		String msg = AlertManager.getInstance().buildSystemInfo()
			+ StringDecoder.decode("")
			+ modeStr
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ NetworkUtils.getLocalHostName()
			+ "\r\n" 
			+ StringDecoder.decode("")
			+ sMsg ;
		new EmailSender().sendNotification(email, appId, msg) ;
	}

	/**
	 * Returns true if the license expiration is near.
	 * @return
	 */
	public boolean isNearExpiry() {
		if ( isSubscribed() == false ) {
			return false ;
		}
		int expiresIn = getRemainingDays() ;
		int hours = isPremium() ? 3 : 5 ;
		if ( expiresIn <= hours ) {
			return true ;
		}
		return false ;

	}

	/**
	 * Renews the license at the specified discount (in percent) and notifies the admin of the outcome.
	 * 
	 * @param discount Discount in percent, applied only when between 1 and 99
	 * @return 
	 * <ul>
	 *   <li> 2 if attempted but failed</li>
	 *   <li> 1 if attempted and success</li>
	 * </ul>
	 */
	private int renewWithDiscount(int discount) {
		LicenseInfo lInfo = loadLicense();
		if ( lInfo.licenseModel.equals(StringDecoder.decode(""))
		|| lInfo.licenseModel.equals(StringDecoder.decode("")) ) {
			lInfo.licenseModel = "" ;
		}
		lInfo.cost = VelroniaPaymentGateway.getInstance().getCost(lInfo.userCount, lInfo.licenseModel, 0L, lInfo.couponCode) ;
		if (lInfo.cost <= 0) {
			Logger2.log(40000, this, StringDecoder.decode("")) ;
			notifyAdmin(StringDecoder.decode("")) ;
			return 2 ;
		}
		
		// Discount
		if ( discount > 0 && discount < 100 ) {
			lInfo.cost = lInfo.cost - (lInfo.cost * discount) / 100 ;
		}
		
		lInfo.expiryTime = computeExpiry(lInfo.licenseModel, lInfo.couponCode) ;
		String exp = FileUtils.formatDateTime(lInfo.expiryTime) ;
		Logger2.log(10000, this, StringDecoder.decode("") + exp);

		ProductInfo pInfo = purchaseLicense(lInfo) ;
		if ( pInfo == null ){
			notifyAdmin(StringDecoder.decode("")) ;
			return 2 ;
		} 
		
		if ( pInfo.getStatus() == 1 ) {
			notifyRenewal(pInfo.getExpirationDate(), pInfo.getSuppExpDate(), pInfo.getReceiptNum()) ;
			ScheduledCheck.getInstance().reset();
			ScheduledCheck.getInstance().runCheck(false) ;
			return 1 ;
		} 
		if ( pInfo.getStatus() == -1 ) {
			notifyAdmin(StringDecoder.decode("")) ;
		} else if ( pInfo.getStatus() == 2 ) {
			notifyAdmin(StringDecoder.decode("")) ;
		} else if ( pInfo.getStatus() == 3 ) {
			notifyAdmin(StringDecoder.decode("")) ;
		} else if ( pInfo.getStatus() == 4 ) {
			notifyAdmin(pInfo.getMessage()) ;
		}
		return 2 ;
	}

	/**
	 * Sends a notification to the admin about a successful renewal
	 * @param expDate Expiration date of the subscription
	 * @param suppExpDate Expiration date of the support
	 * @param receipt Receipt number of the purchase
	 */
	private void notifyRenewal(long expDate, long suppExpDate, String receipt) {
		String email = Settings.getInstance().getString("adminEmail") ;
		String appId = StringDecoder.decode("") ;
		String modeStr = isSubscribed() ? StringDecoder.decode("") : StringDecoder.decode("") ;
		
		String msg = AlertManager.getInstance().buildSystemInfo()
			+ StringDecoder.decode("")
			+ modeStr
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ StringDecoder.decode("")
			+ NetworkUtils.getLocalHostName()
			+ "\r\n" 
			+ StringDecoder.decode("")
			+ receipt
			+ "\r\n" ;

		if ( isSubscribed() ) {
			msg += StringDecoder.decode("") + FileUtils.formatDate(expDate);
		} else {
			msg += StringDecoder.decode("") + FileUtils.formatDate(suppExpDate) ;
		}
		new EmailSender().sendNotification(email, appId, msg) ;
	}

	/**
	 * Determines if the current time is past the renewal hour, 8 A.M. today.
	 * 
	 * @return <state>true</state> if it is after the renewal hour or <state>false</state> if it is before
	 */
	boolean isAfterRenewalHour() {
		Calendar calendar = Calendar.getInstance(); 		
		calendar.set(Calendar.HOUR_OF_DAY, 8) ;
		calendar.set(Calendar.MINUTE, 0) ;
		calendar.set(Calendar.SECOND, 0) ;
		
		if (System.currentTimeMillis() > calendar.getTimeInMillis() ) {
			return true ;
		} 
		return false ;
	}

	
	/**
	 * Purchases a license using the specified parameters in the LicenseInfo. On success the company, serial
	 * number and user count are written to the settings.
	 * @param lInfo License details. For a subscription its user count and expiration time are used, otherwise the configured user count is used.
	 * @return ProductInfo from the payment gateway, or null if the cost is not positive or no result was returned
	 */
	public ProductInfo purchaseLicense(LicenseInfo lInfo) {
		String company 	   = Settings.getInstance().getValue("company", StringDecoder.decode("")).trim() ;
		String serial  	   = Settings.getInstance().getValue("", StringDecoder.decode("")).trim() ;
		if ( lInfo.subscribed == false ) {
			int userCount1 = Settings.getInstance().getInt("userCount",0) ;
			String model = "" ;
			long expTime1 = FileUtils.addStandardTerm(System.currentTimeMillis()) ; // Expiration time
			float cost    = lInfo.cost ;
	
			if ( cost <= 0 ) {
				Logger2.log(40000, this, StringDecoder.decode("")+cost ) ;
				return null ;
			}
			PurchaseHolder pHolder = new PurchaseHolder(
				company, 
				serial, 
				userCount1, 
				cost, 
				model,
				lInfo.expiryTime, 
				expTime1) ;
			pHolder.setDescription(StringDecoder.decode("")) ;
			pHolder.setAuthType(1) ;
			ProductInfo pInfo = VelroniaPaymentGateway.getInstance().purchase(pHolder) ;
			if ( pInfo == null ) {
				return null ;
			}		
			if ( pInfo.getStatus()  == 1 ) {
				try {
					Settings.getInstance().setOrDefine("company" , pInfo.getCompanyName(),  (short) 1);
					Settings.getInstance().setOrDefine(""	  , pInfo.getSerialNumber(), (short) 1);
					Settings.getInstance().setOrDefine("userCount", pInfo.getLicenseCount()+"", (short) 2) ;
					LicenseLimits.getInstance().refresh();
					Settings.getInstance().save() ;
					if ( pInfo.getLicenseCount() > 0 ) {
						AccountManager.getInstance().refreshAccounts() ;
					}
				} catch (StoreException e) {
					Logger2.log(40000, this,StringDecoder.decode("") +e.getMessage() ) ;	
				}
			}
			return pInfo ;
		} else {
			String productNew ;
			int userNew =  lInfo.userCount ;
			long expTime3 = lInfo.expiryTime ; // Expiration time

			float cost    = lInfo.cost ;
			
			// Check if premium license
			if ( isPremium()) {
				// Description for a premium license
				productNew =  new StringBuilder(StringDecoder.decode("")).append(userNew).append(StringDecoder.decode("")).toString();
			} else {
				// Description for a standard license
				productNew =  new StringBuilder(StringDecoder.decode("")).append(userNew).append(StringDecoder.decode("")).toString();
			}

			if ( cost <= 0 ) {
				Logger2.log(40000, this, StringDecoder.decode("")+cost ) ;
				return null ;
			}
			PurchaseHolder pHolder = new PurchaseHolder(
				company, 
				serial, 
				userNew, 
				cost, 
				"",
				expTime3, 
				expTime3) ;
			pHolder.setDescription(productNew) ;
			pHolder.setAuthType(1) ;
			ProductInfo pInfo = VelroniaPaymentGateway.getInstance().purchase(pHolder) ;
			 
			if ( pInfo == null ) {
				return null ;
			}		
			if ( pInfo.getStatus()  == 1 ) {
				try {
					Settings.getInstance().setOrDefine("company" , pInfo.getCompanyName(),  (short) 1);
					Settings.getInstance().setOrDefine(""	  , pInfo.getSerialNumber(), (short) 1);
					Settings.getInstance().setOrDefine("userCount", pInfo.getLicenseCount()+"", (short) 2) ;
					LicenseLimits.getInstance().refresh();
					Settings.getInstance().save() ;
					if ( pInfo.getLicenseCount() > 0 ) {
						AccountManager.getInstance().refreshAccounts() ;
					}
				} catch (StoreException e) {
					Logger2.log(40000, this,StringDecoder.decode("") +e.getMessage() ) ;	
				}
			}
			return pInfo ;
			
		} 
	}

	/**
	 * Returns the expiration (timestamp), in epoch milli seconds, of the license that in effect. Returns zero (0) if the license is not subscribed.
	 * @param flush If true, the call is not served from cache, rather cache is refreshed
	 * @return
	 */
	public long getLicenseExpiry(boolean flush) {
		if ( isSubscribed() == false ) {
			return 0 ;
		}
		LicenseChecker checker = new LicenseChecker() ;
		return checker.getKeyTimestamp(Settings.getInstance().getString(""), flush) ;
		
	}

	/** 
	 * Returns the type of the license, 1 or 2. Flag bit 1 forces type 1 and flag bit 2 forces type 2;
	 * without either flag the PaymentCheckout status decides.
	 */	
	public int getLicenseType() {
		long flags = Settings.getInstance().getLong("flags", 0) ;
		boolean forcedTrial      = BitMask.isSet(flags, 1L) ;
		boolean forcedRegistered = BitMask.isSet(flags, 2L) ;
		if ( forcedRegistered || forcedTrial ) {
			if ( forcedTrial ) {
				return 1;
			}
			return 2; 
		}
		
		boolean checkoutResult = new PaymentCheckout().checkLicenseStatus();
		if ( checkoutResult ) { 
			return 1;
		}
		return 2;
	}
	
	/**
	 * Computes the expiration time in milliseconds for a renewal of the specified license model.
	 * The new term starts at the current key expiry, or now if the key has already expired.
	 * 
	 * @param licModel Name of the license model
	 * @param coupon Coupon used in the transaction (if any)
	 * @return the expiration time, or zero (0) for models that have none
	 */
	public long computeExpiry(String licModel, String coupon) {
		if ( licModel.equals(StringDecoder.decode("")) || licModel.equals("") || licModel.equals(StringDecoder.decode(""))) {
			return 0 ;
		} 
		LicenseChecker checker = new LicenseChecker() ;
		long expTime1 = checker.getKeyTimestamp(Settings.getInstance().getString(""), false) ;
		if ( expTime1 < System.currentTimeMillis() ) {
			if (coupon.equals("") ) {
				return FileUtils.normalizeExpiry(FileUtils.addPremiumTerm(System.currentTimeMillis())) ;
			} else {
				return FileUtils.normalizeExpiry(FileUtils.addStandardTerm(System.currentTimeMillis())) ;
			}
		}
		
		long timestamp1 ;
		if (coupon.equals("") ) {
			timestamp1 =  FileUtils.addPremiumTerm(expTime1) ;
		} else {
			timestamp1 =  FileUtils.addStandardTerm(expTime1) ;
		}
		return FileUtils.normalizeExpiry(timestamp1) ;
	}

	/** 
	 * Returns number of days left in the license. Returns zero (0) if the license expired or is not subscribed.
	 */
	public int getRemainingDays() {
		long ts = getLicenseExpiry(false) ;
		if ( ts < System.currentTimeMillis() ) {
			return 0 ; // Already expired
		}
		return (int) FileUtils.daysUntil(new Date(ts));
	}

	/**
	 * If the license is subscribed, returns true. If no, then returns false.
	 * @return <state>true</state> If yes, returns true. If no, then returns false 
	 */
	public boolean isSubscribed() {
		return BitMask.isSet(Settings.getInstance().getLong("flags", 0), 8L) ;
	}

	/**
	 * Save the license model and flags of the specified license in configuration.
	 * @param lInfo License to save
	 */
	public void saveLicense(LicenseInfo lInfo) {
		long flags = Settings.getInstance().getLong("flags", 0) ;

		if ( lInfo.autoRenew ) {
			flags = BitMask.set(flags, 4L) ;
		} else {
			flags = BitMask.clear(flags, 4L) ;
		}
		
		if ( lInfo.subscribed ) {
			flags = BitMask.set(flags, 8L) ;
			if ( lInfo.couponCode.equals("") ) {
				flags = BitMask.set(flags, 16L) ;
			} else {
				flags = BitMask.clear(flags, 16L) ;
			}
		} else {
			flags = BitMask.clear(flags, 8L) ;
		}

		try {
			Settings.getInstance().setOrDefine("licModel", lInfo.licenseModel, (short) 1) ;
			Settings.getInstance().setOrDefine("flags", flags+"", (short) 2) ;
			Settings.getInstance().save() ;
		} catch (StoreException e) {
			Logger2.log(40000, this,StringDecoder.decode("") +e.getMessage() ) ;
		}
	}
}
