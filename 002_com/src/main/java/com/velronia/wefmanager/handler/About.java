/*
 * Builds the About page for a handler request. It reads the license key and edition from
 * AppConfig, asks LicenseChecker2, LicenseRenewal and LicenseChecker for license state, turns the
 * answers into request attributes, and forwards to a JSP. A matching request parameter instead
 * short-circuits to a plain-text connection count. Control runs in a fixed order: early exits for
 * the count and for an overridden license, then full-license, renewal, quota and key-format
 * attributes, and last the flags that depend on the admin status, which the key checks may clear.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.ConnectionStats;
import com.velronia.wefmanager.util.LicenseChecker2;
import com.velronia.wefmanager.v.LicenseRenewal;

import unnamed.StringDecoder;

public class About extends SynaManHandler {

	@Override
	public boolean handle() {

		setDeeperPageTitle(StringDecoder.decode(""));
        setBreadcrumbs(new String[][]{{"", "app"}, {StringDecoder.decode(""), StringDecoder.decode("")}});

		super.handle();

		// When this parameter matches, the page is skipped and only the current count from the
		// ConnectionStats singleton is written back as text.
		String showCount = request.getParameter(StringDecoder.decode(""));
		if (showCount != null && showCount.equals(StringDecoder.decode(""))) {
			int count = ConnectionStats.getInstance().getCount();
			this.displayText(StringDecoder.decode("") + count);
			return true;
		}

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		String key = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""))
				.trim();

		String edition = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""))
				.trim();
		
		
		request.setAttribute("", edition);
		String oUser = worker.getSessionKey();
		if (oUser == null) {
			oUser = "";
		}
		

		// Only level exactly 2 gets the raw key as an attribute, while the admin test further down
		// accepts level 2 or higher.
		if (worker.getLevel() == 2) {
			request.setAttribute(StringDecoder.decode(""), key);
		}

		// rc is kept for the key-format checks below: rc 2 marks a near expiry for six-token keys,
		// and any rc from 2 to 10 clears the admin flag.
		LicenseChecker2 checker = new LicenseChecker2();
		int rc = checker.getLicenseStatus(true);
		
		LicenseRenewal renewer = new LicenseRenewal();
		boolean isFullLic = renewer.isPremium();

		// An overridden license gets a fixed set of attributes and its own JSP, and none of the
		// later license, quota or key attributes are set.
		if (checker.isOverridden()) {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
			this.dispatchToJsp(StringDecoder.decode(""));
			return true;
		}

		if (isFullLic) {
			if (isFullLic) {
				request.setAttribute(StringDecoder.decode(""), 
						StringDecoder.decode("") + renewer.getGraceDays()
						+ StringDecoder.decode(""));
				
				// An expiry time of 0 sets a separate attribute in place of a formatted date.
				if (checker.getExpiryTime(key, false) == 0) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				} else {
					request.setAttribute(StringDecoder.decode(""),
							FileUtil2.formatDate(checker.getExpiryTime(key, false)));
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
		
			} else {
				request.setAttribute(StringDecoder.decode(""), "");
			}
		}

		boolean isAdmin = worker.getLevel() >= 2;
		// Renewal details appear only for level 2+ users when LicenseRenewal reports state 2, and
		// a trial gets an empty amount.
		if (renewer.getLicenseState() == 2 && isAdmin) {
			if (com.velronia.promo.PaymentGateway.getInstance().isPastCutoff()) {
				request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
			}

			String amount = renewer.isTrial() ? "" : StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""), amount);
		}

		// isProdLic is always false from this call, so addQuotaAttributes either takes its
		// full-license branch or queries LicenseChecker.
		addQuotaAttributes(key, false, isFullLic);

		boolean isExpiryNear = false;

		// Only keys of 31 or 41 characters are interpreted, and any other length gets a single
		// fallback attribute.
		if (key.length() == 31 || key.length() == 41) {
			String kText;
			if (key.length() == 31) {
				// For a 31-character key, the character at index 15 alone picks between two texts.
				kText = key.toCharArray()[15] == 50 ? StringDecoder.decode("")
						: StringDecoder.decode("");
				request.setAttribute(StringDecoder.decode(""), kText);

			} else {
				Tokenizer tokenizer = new Tokenizer(key, "");
				// A 41-character key must split into exactly six tokens, and the result of
				// nextToken(1) is what describeExpiry formats.
				if (tokenizer.countTokens() == 6) {
					kText = checker.describeExpiry(tokenizer.nextToken(1));
					request.setAttribute(StringDecoder.decode(""), kText);
					if (rc == 2 && isAdmin) {
						isExpiryNear = true;
					}
				} else {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			}

			// This runs for both key lengths. For example, rc 2 with a six-token key first sets
			// isExpiryNear and then clears isAdmin, so the expiry-near attribute is set below
			// instead of the admin one.
			if (rc > 1 && rc <= 10) {
				isAdmin = false;
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		boolean isActive = renewer.getLicenseState() == 2;
		if (isActive) {
			request.setAttribute(StringDecoder.decode(""), "" + isActive);
		}

		boolean addFlag = checker.isFallbackUsed();
		// Fallback use or a still-set admin flag takes precedence, and the expiry-near attribute
		// is set only when neither holds.
		if (addFlag || isAdmin) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			if (isExpiryNear) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}

		this.dispatchToJsp(StringDecoder.decode(""));
		return true;

	}

	/**
	 * Sets the license expiry attributes for admin users.
	 */
	private void addQuotaAttributes(String location, boolean isProdLic, boolean isFullLic) {

		// Users below level 2 get no quota attributes. Otherwise one early-return branch applies,
		// or the expiry is classified into a text.
		int level = this.worker.getLevel();
		if (level >= 2) {

			String expiryText;

			if (isFullLic) {
				expiryText = StringDecoder.decode("");
				this.request.setAttribute(StringDecoder.decode(""), expiryText);
				this.request.setAttribute(StringDecoder.decode(""), "");
				return;
			}

			if (isProdLic) {
				expiryText = StringDecoder.decode("");
				this.request.setAttribute(StringDecoder.decode(""), expiryText);
				this.request.setAttribute(StringDecoder.decode(""), "");
				return;
			}

			
			// License data is refreshed only when the last check is more than 300000 ms (five
			// minutes) old. Otherwise getLicenseExpiry is called with false.
			boolean shouldUpdate = LicenseChecker.getInstance().getLastLicenseCheck() < System.currentTimeMillis()
					- 300000L;
			if (shouldUpdate) {
				LoggingFW.log(10000, this, StringDecoder.decode(""));
			}
			long expiry = LicenseChecker.getInstance().getLicenseExpiry(shouldUpdate);

			boolean outAction = false;
			boolean isEditionKey = false;
			try {
				outAction = LicenseChecker.getInstance().needsRenewal(isEditionKey);
			} catch (VelroniaException e) {
				outAction = true;
				this.request.setAttribute(StringDecoder.decode(""),
								StringDecoder.decode(""));
				this.request.setAttribute(StringDecoder.decode(""), outAction + "");
				return;
			}

			// The order of tests matters. Values below 1000 and exactly 1000 get their own texts
			// before the past-time check, so 999 never reaches formatDuration, and a past
			// timestamp gets its duration wrapped in extra text.
			if (expiry < 1000) {
				expiryText = StringDecoder.decode("");
			} else if (expiry == 1000) {
				expiryText = StringDecoder.decode("");
			} else if (expiry < System.currentTimeMillis()) {
				expiryText = StringDecoder.decode("")
						+ FileUtil2.formatDuration(expiry)
						+ StringDecoder.decode("");
			} else if (expiry > 0) {
				expiryText = FileUtil2.formatDuration(expiry);
			} else {
				expiryText = StringDecoder.decode("");
			}

			this.request.setAttribute(StringDecoder.decode(""), expiryText);
			this.request.setAttribute(StringDecoder.decode(""), outAction + "");
			this.request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			if (!new LicenseRenewal().isRecentlyActive()) {
				this.request.setAttribute(StringDecoder.decode(""),
						StringDecoder.decode(""));
			}
		}
	}
}
