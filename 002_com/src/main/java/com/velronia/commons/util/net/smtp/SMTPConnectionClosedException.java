/*
 * IOException subtype that SmtpClient throws when the reply stream ends or the server reports
 * SERVICE_UNAVAILABLE.
 */
package com.velronia.commons.util.net.smtp;

import java.io.IOException;

public final class SMTPConnectionClosedException extends IOException {
    public SMTPConnectionClosedException(String s) {
        super(s);
    }
    public SMTPConnectionClosedException() {
        super();
    }
}
