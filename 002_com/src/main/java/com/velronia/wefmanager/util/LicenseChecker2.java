/*
 * Computes a numeric license status from a key and a name read from AppConfig. getLicenseStatus
 * passes these and LicenseRenewal's grace days to checkKey. checkKey tries ExpiringKeyCodec
 * validation in a fixed order and, if none matches, falls back to validateChecksum for
 * 31-character keys. The results seen here are 0, 1, 2, 3 and 100, and isAuthorized requires at
 * least 3. Trial state comes from stored timestamps plus 2592000000 ms (30 days) and from a
 * separate stored key read by getStoredDays.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ExpiringKeyCodec;
import com.velronia.commons.util.FileEncryptor;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Platform;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.v.LicenseRenewal;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Checks license keys and the trial state stored in the application configuration.
 */
public class LicenseChecker2 {

	/**
	 * Set only when the key matched the alternate name built from getKeyName; checkKey resets it,
	 * so it reflects the latest check.
	 */
	private boolean fallbackUsed    = false;
	/**
	 * Stored start time plus 30 days in ms; it stays 0 if the value is missing, which
	 * describeExpiry treats as an ended trial.
	 */
	private long trialEnd        = 0;

	public LicenseChecker2() {
		fallbackUsed = false;

		final StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decode(""));
		try {
			// Any failure, such as a missing or non-numeric value, is swallowed and trialEnd keeps
			// 0.
			trialEnd = Long.parseLong(AppConfig.getInstance().getStringValue(FileUtil2.decodeText(sb.toString()))) + 2592000000L;
		} catch (final Exception e) {
			// swallow
		}
	}

	/**
	 * Checks whether the given key is valid for the given real name.
	 */
	public int checkKey(final String realKey, String realName, final int defaultSeedPos) {
		final ExpiringKeyCodec expiringCodec = new ExpiringKeyCodec();
		String alt = null;
		fallbackUsed = false;
		final Tokenizer kTokenizer = new Tokenizer(realKey, "");
		// With a positive position, both names get the position padded to five characters with '0'
		// (42 becomes 00042) plus token 3 of the key.
		if ( defaultSeedPos > 0) {
			realName += FileUtil2.padLeft(defaultSeedPos + "", 5, '0') + kTokenizer.getToken(3);
			alt = getKeyName() + FileUtil2.padLeft(defaultSeedPos + "", 5, '0') + kTokenizer.getToken(3);
		}
		// The branches run in order and the first match wins: 3, then 3 with fallbackUsed, then 2,
		// then the override/trial branch.
		if (realKey != null && expiringCodec.validateKey(realKey, FileUtil2.decodeText(StringDecoder.decode("")), realName, 4)) {
			return 3;
		} else if (realKey != null && alt != null && expiringCodec.validateKey(realKey, FileUtil2.decodeText(StringDecoder.decode("")), alt, 4)) {
			fallbackUsed = true;
			return 3;
		} else if (realKey != null && expiringCodec.validateKey(realKey, FileUtil2.decodeText(StringDecoder.decode("")), realName, 4)) {
			return 2;
		} else if (realKey != null && expiringCodec.validateKey(realKey, FileUtil2.decodeText(StringDecoder.decode("")), realName, 4)) {
			// In this branch an override gives 3, an active trial gives 100, and otherwise the
			// result is 1.
			if (isOverridden()) {
				return 3;
			} else if (hasActiveTrial()) {
				return  100;
			} else {
				return 1;
			}
		} else {
			// If no codec validation matched, the checksum format decides, giving 0, 1 or 2.
			return validateChecksum(realKey, realName);
		}
	}

	public String describeExpiry(final String promoKey) {
		if (promoKey.startsWith(StringDecoder.decode(""))) {
			return FileUtil2.decodeText(StringDecoder.decode(""));
		} else if (promoKey.startsWith(StringDecoder.decode(""))) {
			return FileUtil2.decodeText(StringDecoder.decode(""));
		}
		if (trialEnd > System.currentTimeMillis()) {
			// Integer division floors the result, so 1.5 days left reports 1.
			final long days = (trialEnd - System.currentTimeMillis()) / 86400000L;
			return FileUtil2.decodeText(StringDecoder.decode("")) + StringDecoder.decode("") + days + StringDecoder.decode("") + FileUtil2.decodeText(StringDecoder.decode(""));
		} else {
			return FileUtil2.decodeText(StringDecoder.decode(""));
		}
	}

	private boolean hasActiveTrial() {
		// With no stored data a TrialFuse is created and the trial counts as active.
		final String tData = AppConfig.getInstance().getStringValue("", "");
		if ( tData == null ||  tData.length() == 0 ) {
			new TrialFuse();
			return true;
		} else {
			// A positive day count from the stored trial key counts as active before the timestamp
			// is checked.
			final int days = getStoredDays();
			if (days > 0) {
				return true;
			} else {
				try {
					// The stored value is taken as a start time in ms; non-numeric data counts as
					// no trial.
					final long mins = Long.parseLong(tData);
					final long mis = mins + 2592000000L;
					if ( mis > System.currentTimeMillis() ) {
						return true;
					} else {
						return false;
					}
				} catch (final NumberFormatException e) {
					return false;
				}
			}
		}
	}


	public int getDaysRemaining(final String realKey) {
		final Tokenizer kTokenizer = new Tokenizer(realKey, "");
		// Only six-token keys with a positive token 3 have an expiry; every other key gives -1. A
		// non-numeric token 3 makes parseInt throw.
		if (kTokenizer.getTokenCount() == 6) {
			final ExpiringKeyCodec kc = new ExpiringKeyCodec();
			if (Integer.parseInt(kTokenizer.getToken(3)) > 0) {
				final Date expiry = kc.getExpiryDate(realKey);
				final long days = FileUtil2.daysBetween(new Date(), expiry);
				return (int) days;
			}
		}
		return -1;
	}

	/**
	 * Returns -1 for a wrong token count, 0 when token 3 is not positive, and an expiry time in ms
	 * otherwise; getLicenseStatus skips its expiry check for values of 0 or less.
	 */
	public long getExpiryTime(final String realKey, final boolean atReminderStart) {
		final Tokenizer kTokenizer = new Tokenizer(realKey, "");
		if (kTokenizer.getTokenCount() == 6) {
			final ExpiringKeyCodec kc = new ExpiringKeyCodec();
			if (Integer.parseInt(kTokenizer.getToken(3)) > 0) {
				final Date expiresOn = kc.getExpiryDate(realKey);
				if (atReminderStart ) {
					// With atReminderStart, the HOUR and MINUTE fields of the expiry date are
					// overwritten before the time is returned.
					final Calendar c = Calendar.getInstance();
					c.setTime(expiresOn);
					c.set(Calendar.HOUR, 23);
					c.set(Calendar.MINUTE, 45);
					return c.getTimeInMillis();
				} else {
					return expiresOn.getTime();
				}
			} else {
				return 0;
			}
		} else {
			return -1;
		}
	}

	public int getStatus() {
		// No expiry downgrade is applied, so an expired key that still validates reports 3.
		return getLicenseStatus(false);
	}

	public boolean isFallbackUsed() {
		return fallbackUsed;
	}

	private String getKeyName() {
		return FileUtil2.decodeText(StringDecoder.decode(""));
	}

	public boolean isAuthorized(final String name, final List<String> altNames) {
		// A status below 3 is never authorized; a non-premium renewal is always authorized.
		if (getStatus() < 3) {
			return false;
		} else {
			final LicenseRenewal lr = new LicenseRenewal();
			if (lr.isPremium() == false) {
				return true;
			}
			// The threshold comes from a system property with a default; a non-integer value makes
			// parseInt throw NumberFormatException.
			final int allowed = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
			if (lr.getGraceDays() >= allowed) {
				return true;
			} else {
				// Otherwise the name or any alternate name must equal some user's login or email,
				// ignoring case.
				for (final Iterator<UserHolder> iterator = UserManager.getInstance().getUsers().iterator(); iterator.hasNext();) {
					final UserHolder userHolder = iterator.next();
					if (userHolder.getLogin().equalsIgnoreCase(name)) {
						return true;
					} else if (userHolder.getEmail() != null && userHolder.getEmail().equalsIgnoreCase(name)) {
						return true;
					}
					for (final Iterator<String> i1 = altNames.iterator(); i1.hasNext();) {
						final String name1 = (String) i1.next();
						if (userHolder.getLogin().equalsIgnoreCase(name1)) {
							return true;
						} else if (userHolder.getEmail() != null && userHolder.getEmail().equalsIgnoreCase(name1)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	public int getLicenseStatus(final boolean applyExpiryCheck) {
		final StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decode(""));
		final StringBuffer sb1 = new StringBuffer(1024);
		sb1.append(StringDecoder.decode(""));
		final String realKey = AppConfig.getInstance().getStringValue(FileUtil2.decodeText(sb1.toString()));
		final int gd = new LicenseRenewal().getGraceDays();
		final int status = checkKey(realKey, AppConfig.getInstance().getStringValue(FileUtil2.decodeText(sb.toString()), ""), gd);
		final long expiresIn = getExpiryTime(realKey, true);

		// With the check on, a status of 3 whose positive expiry time is already past is reported
		// as 1.
		if (applyExpiryCheck && status == 3 && expiresIn > 0 && expiresIn < System.currentTimeMillis()) {
			return 1;
		} else {
			return status;
		}
	}

	public int getStoredDays() {
		final StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode(""));
		final String tKey = AppConfig.getInstance().getStringValue(FileUtil2.decodeText(sb.toString()));
		// A missing trial key gives -1; otherwise that key's day count is returned.
		if (tKey == null) {
			return -1;
		} else {
			return getDaysRemaining(tKey);
		}
	}

	public boolean isOverridden() {
		// A matching system property overrides immediately; otherwise the platform check, the
		// license file's existence and a decrypted marker must all hold.
		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))) {
			return true;
		}
		final boolean version = Platform.isOsCheckTwo();
		if (version == false) {
			return false;
		}
		final File file = getLicenseFile();
		if( file.exists() == false ) {
			return false;
		}
		try {
			final String text1 = new FileEncryptor().decryptFileToString(file, StringDecoder.decode(""));
			if (text1 == null) {
				return false;
			} else {
				return text1.contains(StringDecoder.decode(""));
			}
		} catch (final VelroniaException e) {
			// A decryption failure is logged and treated as not overridden.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		return false;
	}

	public File getLicenseFile() {
		return new File(StringDecoder.decode(""));
	}

	public boolean isKeyValid(final String aKey) {
		// Checks only the key's shape, six tokens with a positive token 3, and does no codec
		// validation.
		final Tokenizer kTokenizer = new Tokenizer(aKey, "");
		if (kTokenizer.getTokenCount() == 6) {
			if (Integer.parseInt(kTokenizer.getToken(3)) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores encoded trial data and a second value in the application config and saves it.
	 */
	public void storeTrialData() {
		// Two config values are set and then saved; an InvalidInputException is ignored, and
		// saveConfig runs anyway.
		final StringBuffer sb1 = new StringBuffer(1024);
		sb1.append(StringDecoder.decode(""));
		final StringBuffer sb2 = new StringBuffer(1024);
		sb2.append(StringDecoder.decode(""));
		final StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
		final String data =FileUtil2.encodeText(sb.toString());
		try {
			AppConfig.getInstance().setConfigValue(FileUtil2.decodeText(sb2.toString()), data);
			AppConfig.getInstance().setConfigValue(FileUtil2.decodeText(sb1.toString()), FileUtil2.decodeText(StringDecoder.decode("")));
		} catch (final InvalidInputException e) {
		}
		AppConfig.getInstance().saveConfig();
	}

	private int validateChecksum(final String key, String realName) {
		// Needs exactly 31 characters; the character at index 15 ('1' or '2') picks the name
		// prefix and the result.
		if (key != null && key.length() == 31) {
			final char[] chars = key.toCharArray();
			final int attribPosition = 15;
			if (chars[attribPosition] == '1' || chars[attribPosition] == '2') {
				if (chars[attribPosition] == '1') {
					final String modifiedIN =FileUtil2.decodeText(StringDecoder.decode(""));
					realName = modifiedIN + realName;
				} else {
					final String modifiedIN =FileUtil2.decodeText(StringDecoder.decode(""));
					realName = modifiedIN + realName;
				}
				// The uppercased hash of prefix plus name must be the key's suffix; for example, a
				// valid key with '2' at index 15 returns 2.
				final String cKey = FileUtil2.computeHash(realName, FileUtil2.decodeText(StringDecoder.decode(""))).toUpperCase();
				if (key.endsWith(cKey)) {
					if (chars[attribPosition] == '1') {
						return 1;
					} else { // Should be '2' at this point
						return 2;
					}
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
}
