/*
 * Lazily builds, once per process, a string from the public keys of every alias in a keystore
 * located by system properties. Each key's encoded bytes are digested, encoded with ByteCodec and
 * wrapped in decoded delimiters, and a TTL of 86400 seconds is appended. getInstance hands out one
 * shared instance, and getFingerprints caches whatever its first call produced, null included.
 */
package com.velronia.sradef.servlet.helper;

import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * Builds the certificate fingerprints value from the public-key digests
 * of all certificates in the configured keystore, followed by a TTL
 * value of 86400 seconds. The value is computed once.
 *
 */
public class CertificateFingerprints {
    private String fingerprints;
    private static CertificateFingerprints instance = null;
    /**
     * Set at the start of the first getFingerprints call; later calls return the cached field
     * without reading the keystore again.
     */
    private boolean loaded = false;
    
    public static CertificateFingerprints getInstance() {
    	if (instance == null)
    		instance = new CertificateFingerprints();
    	
    	return instance;
    }
    
    private CertificateFingerprints() {
        fingerprints = null;
    }
    
    public String getFingerprints() {
    	if (loaded)
    		return fingerprints;
    	
    	// Marked before loading, so a failed first attempt is not retried and every later call
    	// returns null.
    	loaded = true;
    	
        String keyStore = System.getProperty(StringDecoder.decode(""));
        String keyStoreType = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        String keyStorePassword = System.getProperty(StringDecoder.decode(""), "");
        
        // A missing path, or a path to a file that does not exist, ends the call with null.
        if (keyStore == null || keyStorePassword == null)
            return null;

        File ksFile = new File(keyStore);
        if (!ksFile.exists())
            return null;
        
        try {
            // Any failure from here on is logged at level 40000 by the outer catch and leaves
            // fingerprints null.
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            InputStream is = new FileInputStream(ksFile);
            try {
                // A load failure, such as a wrong password, is logged at level 30000 and returns
                // null; the finally block still closes the stream.
                ks.load(is, keyStorePassword.toCharArray());
            } catch (Exception e) {
                LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
                return null;
            } finally {
                is.close();
            }
            
            StringBuffer items = new StringBuffer();
            for (Enumeration en = ks.aliases(); en.hasMoreElements();) {
                String alias = (String) en.nextElement();
                Certificate cert = ks.getCertificate(alias);
                MessageDigest md = MessageDigest.getInstance("");
                // Only the public key is hashed, so a certificate renewed with the same key yields
                // the same segment.
                byte[] fingerprint = md.digest(cert.getPublicKey().getEncoded());
                items.append(StringDecoder.decode("")).append(new String(ByteCodec.encode(fingerprint))).append(StringDecoder.decode(""));
            }
            
            // Append the TTL value
            items.append(StringDecoder.decode("") + (60 * 60 * 24));
            
            // Stored only after every alias is processed, so a failure partway leaves no partial
            // string.
            fingerprints = items.toString();
        } catch (Exception e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        }
        
        return fingerprints;
    }
}
