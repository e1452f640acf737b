/*
 * Sends mail through the settings built by BaseHandler, falls back to a web submission service
 * when SMTP fails, and renders a mail template from the web root. The convenience senders all go
 * through sendEmail with the admin address as sender, empty CC and BCC and no attachments,
 * differing in trimming and in whether errors are thrown. sendEmail returns one of three result
 * codes, so callers can tell direct delivery from web delivery.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.util.LicenseSubmitter;
import com.velronia.util.NetworkUtils;
import com.velronia.util.Validatable;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.servlet.BaseHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import unnamed.StringDecoder;

public class EmailSender implements Validatable {


	private static final String EMPTY = "";

	public static final int RESULT_SENT = 1;
	public static final int RESULT_SENT_VIA_WEB = 2;
	public static final int RESULT_FAILED = 3;


	/**
	 * Passed as the Validatable to the web submitter; it is valid only while the stored count of
	 * license days left is above zero.
	 */
	@Override
	public boolean isValid() {
		final LicenseChecker chk = new LicenseChecker();
		int count = chk.getStoredDaysLeft();
		return (count > 0);
	}


	public int sendEmail(final String from_arg, final String senderName, final String to, final String cc, final String bcc, final String subject, final String body, 
			final List<File> attachments, final boolean trimTo, final boolean saveOnError, final boolean throwOnError) throws VelroniaException {

		MailUtil cas = null;
		cas = BaseHandler.createMailSettings(senderName);

		if(from_arg != null && MailUtil.isValidAddress(from_arg)) {
			cas.setFrom(from_arg);
		}

		// This runs after from_arg is applied, so when the property matches, adminEmail replaces
		// any sender the caller gave.
		String tmpFrom = System.getProperty("use.admin.email.in.from","false");
		if (tmpFrom.equalsIgnoreCase(StringDecoder.k(""))) {
			cas.setFrom(Settings.getInstance().getString("adminEmail"));
		}

		// Encode with UTF-8
		cas.setCharset("UTF-8");

		try {
			if(Settings.getInstance().getBoolean("useAdminAsSender")) {
				cas.getSession().getProperties().put(StringDecoder.k(""), Settings.getInstance().getString("adminEmail"));
			}			
			cas.send(to, cc, bcc, subject, body, trimTo, attachments);
			return RESULT_SENT;
		} catch (Throwable ex) {

			// Any Throwable lands here. The web fallback is tried only when saveOnError and
			// useWebSmtp are both set; submitter results 1 or 2 count as delivered, -4 is logged
			// as a warning, and any other result falls through to failure.
			if(saveOnError) {

				if(Settings.getInstance().getBoolean("useWebSmtp")) {

					final LicenseSubmitter webLicenseSvc = new LicenseSubmitter();
					final int result = webLicenseSvc.submitToEach(2, Settings.getInstance().getString("company"), Settings.getInstance().getString(""), from_arg, senderName, to, subject, body, trimTo, this, attachments);

					if(result == 1 || result == 2) {
						return RESULT_SENT_VIA_WEB;
					} else if(result == -4) {
						LoggingFW.log(30000, this, StringDecoder.k(""));
					}

				}
			}

			// Only a VelroniaException is rethrown; with throwOnError true, any other exception
			// type is still logged and reported as RESULT_FAILED.
			if(throwOnError && ex instanceof VelroniaException) {
				throw (VelroniaException) ex;
			} else {
				LoggingFW.log(40000, this, ex.getClass().getName() + StringDecoder.k("") + ex.getMessage());
			}
			return RESULT_FAILED;
		}
	}


	public static String buildSignature() {
		final StringBuffer sb = new StringBuffer();

		sb.append(StringDecoder.k(""))
		.append(StringDecoder.k(""))
		.append(NetworkUtils.getLocalHostName()).append(StringDecoder.k("")).append(NetworkUtils.getFirstValidAddress()).append(StringDecoder.k(""))
		.append(StringDecoder.k("")).append(StringDecoder.k(""));
		return sb.toString();
	}


	public int sendMessage(final String to, final String subject, final String body, boolean throwOnError) throws VelroniaException {

		final String emailSenderName = System.getProperty("default.email.sender.name", StringDecoder.k(""));

		// trimTo and saveOnError are both true here, so a failed SMTP send can still reach the web
		// fallback.
		return sendEmail(
				Settings.getInstance().getString("adminEmail"), emailSenderName, to, EMPTY, EMPTY,
				subject, body, null, true, true, throwOnError);
	}


	/**
	 * Sends an email from the administrator address without trimming the recipients and
	 * without throwing; failures are logged.
	 */
	public int sendNotification(final String to, final String subject, final String body) {

		try {
			final String emailSenderName = System.getProperty("default.email.sender.name", StringDecoder.k(""));
			return sendEmail(
					Settings.getInstance().getString("adminEmail"), emailSenderName, to, EMPTY, EMPTY,
					subject, body, null, false, true, false);
		} catch (VelroniaException lxp) {
			LoggingFW.log(40000, this, StringDecoder.k("") + lxp.getMessage());
			return RESULT_FAILED;
		}
	}


	/**
	 * Returns the template file's content with its tags replaced by the local host name and the
	 * given values, or def if the file is missing or cannot be read.
	 */
	public static String renderTemplate(final String post, final String def) {
		// A missing template file returns def without any read.
		File r = new File(StaticConfig.getInstance().getWebRootDir(false), StringDecoder.k(""));

		if(!r.exists()) {
			return def;
		}

		String body = null;
		try {
			String tmp = FileUtil2.readFile(r);

			String host = NetworkUtils.getLocalHostName();
			
            Hashtable<String, String> values = new Hashtable<String, String>();
            // The host name, post and def fill the template's tags, so def can also appear inside
            // the rendered text.
            values.put(StringDecoder.k(""), host);
            values.put(StringDecoder.k(""), post);
            values.put(StringDecoder.k(""), def);
			
            tmp = FileUtil2.replaceTags(tmp, values, StringDecoder.k(""));
			body = tmp;
		} catch (FileNotFoundException fx) {
			body = def;
		} catch (IOException iox) {
			LoggingFW.log(40000, "", StringDecoder.k("") + iox.getMessage());
			body = def;
		}
		return body;
	}


	/**
	 * Returns the result code of sendMessage; 3 if it threw.
	 */
	public int sendMessageQuietly(final String addr, final String subject, final String body) {
		try {
			return sendMessage(addr, subject, body, true);
		} catch (VelroniaException lxp) {
			LoggingFW.log(40000, this, StringDecoder.k("") + lxp.getMessage());
			return RESULT_FAILED;
		}
	}


}
