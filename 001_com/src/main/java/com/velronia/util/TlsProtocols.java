/*
 * Reports which protocol names the default SSLContext supports. defaultProtocols takes the
 * supported protocols from the JVM's default context, or logs and falls back to a fixed four-entry
 * list when no default context is available. supportedProtocolsList keeps the entries equal,
 * ignoring case, to one of three decoded names and joins them in the JVM's order.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import unnamed.StringDecoder;

public class TlsProtocols {
    public String supportedProtocolsList() {
        StringBuffer list = new StringBuffer();

        String[] all = defaultProtocols();
        for (String proto : all) {
            if (proto.equalsIgnoreCase(StringDecoder.decode("")) || proto.equalsIgnoreCase(StringDecoder.decode(""))
                    || proto.equalsIgnoreCase(StringDecoder.decode(""))) {
                // The separator goes only between kept names, so a single match has none and no
                // match gives an empty string.
                if (list.length() > 0) {
                    list.append(StringDecoder.decode(""));
                }
                list.append(proto);
            }
        }
        return list.toString();
    }

    public String[] defaultProtocols() {
        String[] result = null;
        try {
            result = SSLContext.getDefault().getSupportedSSLParameters().getProtocols();
        } catch (NoSuchAlgorithmException e) {
            Logger2.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
            result = new String[] { StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") };
        }
        return result;
    }
}
