package com.velronia.sradef.servlet;

import com.velronia.util.Base64Files;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Enumeration;

import unnamed.StringDecoder;

/**
 * Loads the certificates from the keystore given by system properties and
 * computes a digest of each public key. The result is built once and cached.
 */
public class KeyFingerprint {
    private static KeyFingerprint instance = null;
    private String fingerprint;
    private boolean fingerprintLoaded = false;
    
    /**
     * A singleton constructor to prevent instantiated by others.
     */
    private KeyFingerprint() {
        this.fingerprint = null;
    }
    
    /**
     * Public interface 
     * @return may return null if it could not load the keystore or if system
     * properties were not specified.
     */
    public String getFingerprint() {
        if (this.fingerprintLoaded) {
            return this.fingerprint;
        }
        this.fingerprintLoaded = true;
        
        String keyStoreFile = System.getProperty(StringDecoder.decode(""));
        String keyStoreType = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
        String password = System.getProperty(StringDecoder.decode(""), "");
        
        if (keyStoreFile == null || password == null) {
            return null;
        }
        
        File f = new File(keyStoreFile);
        if (!f.exists()) {
            return null;
        }

        try {
            KeyStore ks = KeyStore.getInstance(keyStoreType);
            InputStream inStream = new FileInputStream(f);
            try {
                ks.load(inStream, password.toCharArray());
            } catch (Exception e) {
                Logger2.log(30000, this, StringDecoder.decode("") +
                        e.getMessage());
                return null;
            } finally {
                inStream.close();
            }

            StringBuffer sb = new StringBuffer();
            Enumeration<String> e = ks.aliases();
            while (e.hasMoreElements()) {
                String alias = (String) e.nextElement();
                java.security.cert.Certificate cert = ks.getCertificate(alias);
                PublicKey pub = cert.getPublicKey();
                MessageDigest digest = MessageDigest.getInstance("");
                byte[] hash = digest.digest(pub.getEncoded());
                sb.append(StringDecoder.decode("")).append(
                        new String(Base64Files.encode(hash)))
                        .append(StringDecoder.decode(""));
            }
            sb.append(StringDecoder.decode("") + (60 * 60 * 24));
            this.fingerprint = sb.toString();
        } catch (Exception e) {
            Logger2.log(40000, this, StringDecoder.decode("") +
                    e.getMessage());
        }
        return this.fingerprint;
    }

    /**
     * A static method to access class object
     */
    public static KeyFingerprint getInstance() {
        if (instance == null) {
            instance = new KeyFingerprint();
        }
        return instance;
    }
}
