/*
 * Supplies LetsEncryptHandler with file names, a server URL and two callbacks. When the
 * autoRestart setting is true, completion logs and schedules a shutdown. Admin notifications go
 * through EmailSender with a built signature placed before the body.
 */
package com.velronia.wefmanager.actions;

import static unnamed.StringDecoder.decode;

import com.velronia.logging.Logger2;
import com.velronia.sradef.handlers.LetsEncryptHandler;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.backup.ShutdownManager;
import com.velronia.wefmanager.license2.EmailSender;

public class LetsEncryptRenewal extends LetsEncryptHandler {

	private static final String CERT_NAME = "letenc.pfx";
	private static final String NEW_CERT_NAME = "letenc.pfx.new";

	/**
	 * Schedules a restart when automatic restarts are enabled.
	 */
	@Override
	protected void onCompleted() {
		if (Settings.getInstance().getBoolean("autoRestart")) {
			Logger2.log(20000, this, decode("") );
	        ShutdownManager.getInstance().scheduleShutdown("");
		}

	}

	@Override
	protected String getKeystoreFileName() {
		// The keystore getter returns the .new file while the certificate getter returns the
		// current file, so the two never name the same file.
		return NEW_CERT_NAME;
	}

	@Override
	protected String getCertificateFileName() {
		return CERT_NAME;
	}
	
	@Override
	protected String getServerUrl2() {
		return decode("");
	}

	@Override
	protected int notifyAdmin(String subject, String message, String body) {
		EmailSender sender = new EmailSender();
		int isSent = sender.sendNotification(subject, message, EmailSender.buildSignature() + body);
		// A result of 3 is logged at level 40000, but the code is returned to the caller either
		// way.
		if (isSent == 3) {
			Logger2.log(40000, this, decode(""));
		}
		return isSent;
	}
	
	
}
