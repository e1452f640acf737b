/*
 * Builds a JavaMail FetchProfile that asks an IMAP folder to prefetch whole messages; any
 * Throwable during construction is logged instead of thrown.
 */
package com.velronia.commons.net.mail;

import com.sun.mail.imap.IMAPFolder;
import com.velronia.commons.util.logging.LoggingFW;

import javax.mail.FetchProfile;

import unnamed.StringDecoder;

public class FetchProfileFactory
{

    FetchProfile createFetchProfile()
    {
        try
        {
            FetchProfile fp = new FetchProfile();
            fp.add( IMAPFolder.FetchProfileItem.MESSAGE);
            return fp;
        }
        catch( Throwable ex)
        {
            LoggingFW.log( 40000, this, StringDecoder.decode("") + ex.getMessage());
        }
        // Reached only after a caught Throwable, so callers must handle null.
        return null;
    }

}
