/*
 * Handles the license expiry reminder. handle shows an error for license types below 2; otherwise
 * it either dismisses the reminder or shows it. Showing reads the license expiry and applies a 15
 * discount through LicenseChecker. It then sets request attributes for the renewal link, an
 * expired flag and the formatted date, dispatches to one of two JSPs, and starts a background
 * refresh. Dismissing writes a config value, saves the config and forwards to another page.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.ResourceDirector;
import com.velronia.wefmanager.util.LicenseChecker;

import unnamed.StringDecoder;

/**
 * This handler handles license expiry alert to customer
 */
public class SupportExpReminder extends SynaManHandler {

	private void showExpiryReminder() {
	
		// lExpTime drives both the expired flag and the shown date. The false here contrasts with
		// the true passed by the later refresh.
		long lExpTime = LicenseChecker.getInstance().getLicenseExpiry(false);
		
		// When the discount cannot be applied, the method stops early, so no attributes are set,
		// no JSP is dispatched and no refresh thread starts.
		if (LicenseChecker.getInstance().applyDiscount(request, 15) == false) {
			displayInternalServerError();
			return;
		}

		// Show Renewal information
		request.setAttribute(StringDecoder.decode(""), ResourceDirector.getInstance()
				.getVendorUrlAndPath(true)
				+ StringDecoder.decode(""));

		// For example, an expiry one day before now sets the flag to the decoded value; any future
		// expiry sets the literal "false".
		if (lExpTime < System.currentTimeMillis()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "false");
		}

		// Show Expiration date.
		if (Float.parseFloat(request.getAttribute(StringDecoder.decode("")).toString()) <= 0f) {
			// The attribute read above must already hold numeric text: toString fails on a missing
			// attribute and parseFloat rejects other text. A value of zero or less logs and aborts
			// before any dispatch.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			displayInternalServerError();
			return;
		}
		request.setAttribute("expDate", FileUtil2.formatDate(lExpTime));

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		// The null check comes first so equals is never called on a missing parameter.
		if (request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			dispatchToJsp(StringDecoder.decode(""));
		}

		// start a thread that refreshes the license expiry after 20 minutes
		scheduleRefresh();
	}

	/**
	 * Every showExpiryReminder call starts its own thread, so several views within 20 minutes give
	 * several pending refreshes.
	 */
	private void scheduleRefresh() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					Thread.sleep(20 * 60 * 1000L);
					// The last-check reset runs before the forced refetch. An interrupt during the
					// 20 * 60 * 1000 = 1,200,000 ms sleep skips both steps silently.
					LicenseChecker.getInstance().resetLastLicenseCheck();
					LicenseChecker.getInstance().getLicenseExpiry(true);
				} catch (InterruptedException e) {
				}
			}
		};

		// Fire it off.
		new Thread(runnable).start();
	}

	@Override
	public boolean handle() {
		if(LicBean.getInstance().getLicType() < 2) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		
		// decide the information to be shown and display message
		String event = request.getParameter(StringDecoder.decode(""));
		if (event != null && event.equals(StringDecoder.decode(""))) {
			dismissReminder();
		} else {
			showExpiryReminder();
		}

		return true;
	}

	/**
	 * If setConfigValue reports failure, the value is added with type 4 instead. saveConfig runs
	 * in both cases, and the forward happens even after an InvalidInputException is logged.
	 */
	private void dismissReminder() {
		try {
			boolean success = AppConfig.getInstance().setConfigValue(
					StringDecoder.decode(""), StringDecoder.decode(""));
			if (success != true) {
				AppConfig.getInstance().addConfigValue(
						StringDecoder.decode(""), StringDecoder.decode(""),
						(short) 4);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}

		// display the home page
		worker.forwardTo(StringDecoder.decode(""), request, response);
	}
}
