/*
 * Builds a JavaMail FetchProfile holding the IMAP MESSAGE item, so a folder fetch with it loads
 * full message content; if building throws, the error is logged at level 40000.
 */
package com.velronia.mail.test;

import com.sun.mail.imap.IMAPFolder;

import com.velronia.logging.Logger2;

import javax.mail.FetchProfile;

public class FetchProfileFactory {

    FetchProfile buildFetchProfile() {

        FetchProfile result = null;
        try {

            result = new FetchProfile();
            result.add(IMAPFolder.FetchProfileItem.MESSAGE);

        } catch (Throwable e) {
            Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
            // Callers get null rather than an exception, so they must check the result before
            // passing it to a fetch.
            return null;
        }

        return result;
    }

}
