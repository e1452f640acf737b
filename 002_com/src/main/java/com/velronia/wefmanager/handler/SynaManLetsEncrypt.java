/*
 * Supplies the product-specific parts that LetsEncryptHandler calls: fixed PFX file names for the
 * certificate and its pending copy, the product name, email sending and restart. Emails go through
 * EmailSender with its signature placed before the message. A restart happens only when the
 * autoRestart config value is true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.handler.LetsEncryptHandler;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.wefmanager.util.EmailSender;

import unnamed.StringDecoder;

/**
 * Handle Let's Encrypt requirements.
 */
public class SynaManLetsEncrypt extends LetsEncryptHandler {

  private static final String PFX_FILE_NAME = "letenc.pfx";
  private static final String PFX_FILE_NAME_TEMP = "letenc.pfx.new";

  @Override
  protected String getPfxFilePath() {
    return PFX_FILE_NAME;
  }

  @Override
  protected String getProductName() {
    return StringDecoder.decode("");
  }

  @Override
  protected int sendEmail(String email, String subject, String msg) {
    // Uses the configured defaults for everything except recipient, subject and body.
    EmailSender gmailSender = new EmailSender();
    int ret = gmailSender.sendMailWithDefaults(email, subject,
        EmailSender
            .buildSignature() + msg);

    // a result of 3 is logged as an error
    if (ret == 3) {
      // The result is only logged here; the same code, 3 included, is returned to the caller
      // unchanged.
      LoggingFW.log(40000, this,    StringDecoder.decode(""));
    }

    return ret;
  }

  @Override
  protected void restartProcess() {
    // Restart server if configured to do so
    if (AppConfig.getInstance()
        .getBooleanValue("autoRestart")) {
      LoggingFW.log(20000, this,
          StringDecoder.decode(""));

      // Skipped entirely when autoRestart is false, so the new certificate then waits for a manual
      // restart.
      ShutdownManager.getInstance().restartServer("");
    }
  }

  @Override
  protected String getPfxFilePathTemp() {
    return PFX_FILE_NAME_TEMP;
  }
}
