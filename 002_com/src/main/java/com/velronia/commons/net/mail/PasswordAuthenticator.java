/*
 * Supplies a fixed user name and password to JavaMail. Each call to getPasswordAuthentication
 * returns a new PasswordAuthentication built from the stored fields.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class PasswordAuthenticator extends Authenticator {
    String user;
    String pw;

    public PasswordAuthenticator(String user, String pw) {
        this.user = user;
        this.pw = pw;
    }

    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, pw);
    }
}
