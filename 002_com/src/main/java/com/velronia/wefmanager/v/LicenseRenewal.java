package com.velronia.wefmanager.v;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.promo.PaymentGateway;
import com.velronia.promo.ProductOrder;
import com.velronia.promo.ServiceRecord;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.handler.Buy;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.util.SecurityEventMailer;
import com.velronia.wefmanager.util.SupportExpiryCheck;

import java.util.Calendar;
import java.util.Date;

import unnamed.StringDecoder;

public class LicenseRenewal {

	/**
	 * Return number of days user has left as grace period.
	 */
	public int getGraceDays() {
		if ( isPremium() == false ) {
			return 0;
		}
		return AppConfig.getInstance().getIntValue("", 0);
	}

	/**
	 * Runs the renewal check. Returns -1 when this installation is not
	 * eligible, the result of the renewal for premium licenses that are
	 * about to expire, else 3.
	 */
	public int runRenewal() {
		
		// Check if this installation is eligible to renewal.
		if ( isTrial() == false ) {
			return -1;
		}
		
		// Check if license is valid
		if ( getLicenseState() != 2/*valid*/ ) {
			return -1;
		}
		
		// Check if we can proceed
		if ( isPastCutoff() == false ) {
			return -1;
		}
		
		if ( needsRenewalPrompt() ) {
			return renewLicense(0);
		}

		// Check our eligibility
		if ( isExpiringSoon() ) {
			int discount = 0;
			if ( LicenseChecker.getInstance().getLicenseExpiry(false) > System.currentTimeMillis() ) {
				discount = 10;
			}
			// Renewal Activity
			renewLicense(discount);
		}
		
		return 3;
	}

	public boolean isPremium() {
		long ll = AppConfig.getInstance().getLongValue("", 0);
		return BitUtils.hasBits(ll, 8L);
	}

	public boolean isExpiringSoon() {
		if ( isPremium() ) {
			return false;
		}
		if ( LicBean.getInstance().getLicType() != 3 ) {
			return false;
		}
		long expiryDate = LicenseChecker.getInstance().getLicenseExpiry(false);
		long fiveDaysAgo = (System.currentTimeMillis() - 432000000L);
		long threeDaysHenceDate = (System.currentTimeMillis() + 259200000L);
		if ( fiveDaysAgo < expiryDate && expiryDate < threeDaysHenceDate ) {
			return true;
		}
		return false;
	}

	public boolean isRecentlyActive() {
		if ( isPremium() ) {
			return false;
		}
		if ( LicBean.getInstance().getLicType() != 3 ) {
			return false;
		}
		long expiryDate = LicenseChecker.getInstance().getLicenseExpiry(false);
		long thirtyDaysAgo = (System.currentTimeMillis() - 2592000000L);
		if ( thirtyDaysAgo < expiryDate ) {
			return true;
		}
		return false;
	}

	/**
	 * Return one of the following:
	 * <li/> 1 - if license is expired
	 * <li/> 2 - if license is valid
	 */
	public int getLicenseState() {

		boolean isExpired = false;  // default value
		boolean validKey = false;   // default value
		long ll = AppConfig.getInstance().getLongValue("", 0);

		isExpired = BitUtils.hasBits(ll, 1L);
		validKey = BitUtils.hasBits(ll, 2L);
		
		if ( isExpired || validKey ) {
			if ( isExpired ) {
				return 1;
			}
			return 2;
		}

		Buy b = new Buy();
		if ( b.grandFathered() ) {
			return 1;
		}
		
		return 2;
	}

	/**
	 * Checks whether a premium license is close enough to its expiry
	 * to be renewed.
	 */
	public boolean needsRenewalPrompt() {
		// Check if this is renewal eligible
		if ( isPremium() == false ) {
			return false;
		}
		int daysLeft = getDaysRemaining();
		int minDays = 5;
		if ( isSubscription() ) {
			minDays = 3;
		}
		if (daysLeft <= minDays ) {
			// Renewal needed !
			return true;
		} 
		// Here, daysLeft > minDays
		return false;
	}

	public boolean isTrial() {
		long swt = AppConfig.getInstance().getLongValue("", 0);
		return BitUtils.hasBits(swt, 4L);
	}

	private void sendLicenseLog(long ts, long duration, String refNumber) {
		// Email addresses
		String email = AppConfig.getInstance().getStringValue("");
		String subject = StringDecoder.decode("");

		String msg = ( isPremium() ? StringDecoder.decode("") : StringDecoder.decode("") ); // is premium check
		msg = SecurityEventMailer.getInstance().buildHeader() 
			+ StringDecoder.decode("") + msg 
			+ StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + Exemptions.getHostNameQuietly() + "\r\n"
			+ StringDecoder.decode("") + refNumber + "\r\n";
		if ( isPremium() ) {
			msg += StringDecoder.decode("") + FileUtils.formatDate(ts);
		} else {
			msg += StringDecoder.decode("") + FileUtils.formatDate(duration);
		}
		
		new EmailSender().sendMailWithDefaults(email, subject, msg);
	}

	/**
	 * Checks if the current time is greater than 8 am
	 */
	boolean isPastCutoff() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 00);
		cal.set(Calendar.SECOND, 00);
		long currentTime = System.currentTimeMillis();
		long cutOffTime = cal.getTimeInMillis();
		if ( currentTime > cutOffTime ) {
			return true;
		}
		return false;
	}

	/**
	 * Load the license info from the config file.
	 */
	public LicenseInfo loadLicenseInfo() {
		LicenseInfo info = new LicenseInfo();
		long ll = AppConfig.getInstance().getLongValue("", 0);
		info.gracePeriod = BitUtils.hasBits(ll, 4L);
		info.enterpriseFlag = BitUtils.hasBits(ll, 8L);
		if ( BitUtils.hasBits(ll, 16L) ) {
			info.key = "";
		} else {
			info.key = "";
		}
		info.serial = AppConfig.getInstance().getStringValue("");
		info.userCount = AppConfig.getInstance().getIntValue("", 0);
		
		return info;
	}

	public long computeExpiry(String productCode, String serialNo) {
		
		if ( productCode.equals("") || productCode.equals("") || productCode.equals("") ) {
			return 0;
		}
		
		// Step 1: Read the current license expiry
		LicenseChecker2 lc2 = new LicenseChecker2();
		long licenseExpiry = lc2.getExpiryTime(AppConfig.getInstance().getStringValue(""), false);

		// Step 2: If the license is already expired, extend from now
		if ( licenseExpiry < System.currentTimeMillis() ) {
			if ( serialNo.equals("") ) {
				return FileUtils.noonOfDay(FileUtil2.addOneYear(System.currentTimeMillis()));
			} else {
				return FileUtils.noonOfDay(FileUtils.addShortTerm(System.currentTimeMillis()));
			}
		}

		// Extend from the license expiry
		if ( serialNo.equals("") ) {
			licenseExpiry = FileUtil2.addOneYear(licenseExpiry);
		} else {
			licenseExpiry = FileUtils.addShortTerm(licenseExpiry);
		}

		licenseExpiry = FileUtils.noonOfDay(licenseExpiry);

		return licenseExpiry;
	}

	public ServiceRecord activate(LicenseInfo info) {

		String companyName = AppConfig.getInstance().getStringValue("", StringDecoder.decode("")).trim();
		String owner = AppConfig.getInstance().getStringValue("", StringDecoder.decode("")).trim();
		String productCode = "";
		int size = 0;
		float amt = 0;
		long ts = 0;
		if ( info.enterpriseFlag ) {
			size = info.userCount;
			amt = info.amount;
			if ( isSubscription() ) {
				productCode = StringDecoder.decode("") + size + StringDecoder.decode("");
			} else {
				productCode = StringDecoder.decode("") + size + StringDecoder.decode("");
			}
			ts = info.expiryTime;
		} else {

			productCode = StringDecoder.decode("");
			size = AppConfig.getInstance().getIntValue("", 0);
			amt = info.amount;
			ts = FileUtils.addShortTerm(System.currentTimeMillis());
		}

		if ( amt <= 0 ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + amt);
			return null;
		}

		// Activate it !
		ProductOrder order = new ProductOrder(companyName, owner, size, amt, "", info.expiryTime, ts);
		order.setProduct(productCode);
		order.setQuantity(1);
		ServiceRecord serviceRecord = PaymentGateway.getInstance().submitOrder(order);

		if ( serviceRecord == null ) {
			// Processing failed for a reason not known to us.
			return null;
		}
		
		if ( serviceRecord.getRank() != 1 ) {
			// Caller will inspect service record and notify user 
			return serviceRecord;
		}
		
		try {
		
			// Change the license values
			AppConfig.getInstance().setConfigValue("", serviceRecord.getToken(), (short)1);
			AppConfig.getInstance().setConfigValue("", serviceRecord.getComment(), (short)1);
			AppConfig.getInstance().setConfigValue("", serviceRecord.getRetryCount()+"", (short)2);

			// Save this information
			LicBean.getInstance().resetLic();
			AppConfig.getInstance().saveConfig();
			
			// Force a reload of userlist xml file
			if ( serviceRecord.getRetryCount() > 0 ) {
				UserManager.getInstance().reloadXML();
			}
			
		} catch ( InvalidInputException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		
		return serviceRecord;
	}

	private int renewLicense(int discount) {

		LicenseInfo info = null;
		info = loadLicenseInfo();
		
		if ( info.serial.equals("") || info.serial.equals("") ) {
			info.serial = "";
		}
		
		// Load the value
		float amount = PaymentGateway.getInstance().getPrice(info.userCount, info.serial, 0, info.key);
		info.amount = amount;

		// Value did not load - return failure
		if ( amount <= 0 ) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			reportError(StringDecoder.decode(""));
			return 2;
		}
		
		// Apply discounts, if any...
		if ( discount > 0 && discount < 100 ) {
			info.amount = info.amount - ( info.amount * discount / 100.0f );
		}

		// Compute new expiry time
		info.expiryTime = computeExpiry(info.serial, info.key);
		
		String dateStr = FileUtils.formatDateTime(info.expiryTime);
		LoggingFW.log(10000, this, StringDecoder.decode("") + dateStr);
		
		// Activate the user...
		ServiceRecord sr = activate(info);
		if ( sr == null ) {
			reportError(StringDecoder.decode(""));
			return 2;
		} 

		if ( sr.getRank() == 1 ) {
			/*
			 *  License was activated.
			 */
			sendLicenseLog(sr.getTimestamp(), sr.getDuration(), sr.getReference());
			SupportExpiryCheck.getInstance().expireVerification();
			SupportExpiryCheck.getInstance().runScheduledTask(false);
			return 1;

		} else if ( sr.getRank() == -1 ) {
			reportError(StringDecoder.decode(""));
		} else if ( sr.getRank() == 2 ) {
			reportError(StringDecoder.decode(""));
		} else if ( sr.getRank() == 3 ) {
			reportError(StringDecoder.decode(""));
		} else if ( sr.getRank() == 4 ) {
			reportError(sr.getTitle());
		}		

		return 2;
	}		
	
	/**
	 * Save the given info in the config file.
	 * 
	 * @param info
	 */
	public void saveLicenseInfo(LicenseInfo info) {
		long lic = AppConfig.getInstance().getLongValue("", 0);

		// Grace period flag
		if ( info.gracePeriod ) {
			lic = BitUtils.setBits(lic, 4L);
		} else {
			lic = BitUtils.clearBits(lic, 4L);
		}

		// Enterprise flag
		if ( info.enterpriseFlag ) {
			lic = BitUtils.setBits(lic, 8L);
		
			if ( info.key.equals("") ) {
				lic = BitUtils.setBits(lic, 16L);
			} else {
				lic = BitUtils.clearBits(lic, 16L);
			}
		} else {
			lic = BitUtils.clearBits(lic, 8L);
		}

		try {
			AppConfig.getInstance().setConfigValue("", info.serial, (short)1);
			AppConfig.getInstance().setConfigValue("", lic+"", (short)2);
			AppConfig.getInstance().saveConfig();
		} catch ( InvalidInputException e ) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	private void reportError(String serverMsg) {
		// Email addresses
		String email = AppConfig.getInstance().getStringValue("");
		String subject = StringDecoder.decode("");
		
		// Construct the message
		String msg = (isPremium() ? StringDecoder.decode("") : StringDecoder.decode("")); // is premium check
		msg = SecurityEventMailer.getInstance().buildHeader() 
			+ StringDecoder.decode("") + msg 
			+ StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + Exemptions.getHostNameQuietly() + "\r\n"
			+ StringDecoder.decode("") + serverMsg;
	
		// Send it !
		new EmailSender().sendMailWithDefaults(email, subject, msg);
	}

	public boolean isSubscription() {
		long swt = AppConfig.getInstance().getLongValue("", 0);
		return BitUtils.hasBits(swt, 16L);
	}

	/**
	 * Returns the number of days the current license is valid.
	 */
	public int getDaysRemaining() {
		// Check if expiry of current license was prior to today
		long expiry = getExpiryTime(false);
		if ( expiry < System.currentTimeMillis() ) {
			return 0;
		}
		long diff = FileUtils.daysSince(new Date(expiry));
		return (int) diff;
	}

	public long getExpiryTime(boolean lazyCompute) {

		long expiry = 0;
		if ( isPremium() == false ) {
			return expiry;
		}
		LicenseChecker2 lc2 = new LicenseChecker2();
		expiry = lc2.getExpiryTime(AppConfig.getInstance().getStringValue(""), lazyCompute);
		return expiry;
	}
	
}
