/*
 * Wraps RSA key handling: reading keys from files, encrypting and decrypting text, loading key
 * stores and looking up entries, and generating key pairs to files. The two-file constructor reads
 * both keys into fields that encrypt and decrypt then use; the no-argument form serves key store
 * work and key generation. Apart from encrypt and decrypt, which throw VelroniaException, the
 * methods report failure by returning null or false and storing the message and cause in
 * errorMessage and lastException, exposed by getErrorMessage and getLastException. These fields
 * are shared by all calls on one instance, so they should be read right after the failing call.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PasswordProtection;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStore.ProtectionParameter;
import java.security.KeyStore.TrustedCertificateEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

import unnamed.StringDecoder;

public class RsaKeyManager {
   /**
    * Both keys are set only by the two-file constructor; the no-argument constructor leaves them
    * null, so encrypt and decrypt then throw.
    */
   private PrivateKey privateKey;
   private PublicKey publicKey;
   protected String algorithm;
   /**
    * Written by each failing method and never cleared on success, so it describes the most recent
    * failure, not the most recent call.
    */
   protected Throwable lastException;
   protected String errorMessage;
   protected String provider;

   /**
    * Reverses encrypt: turns the text back into bytes with ByteCodec, then runs the RSA cipher.
    * forPrivate true selects the private key here but the public key in encrypt, so a value made
    * by encrypt(x, f) decrypts only with the same f. Any failure, including null input, becomes a
    * VelroniaException carrying the cause's class name and message.
    */
   public String decrypt(String encrypted, boolean forPrivate) throws VelroniaException {
      String cipherText = null;

      try {
         byte[] bytes = ByteCodec.decode(encrypted.toCharArray());
         Cipher cipher = Cipher.getInstance("RSA");
         cipher.init(Cipher.DECRYPT_MODE, forPrivate ? this.privateKey : this.publicKey);
         cipherText = new String(cipher.doFinal(bytes), "");
         return cipherText;
      } catch (Exception e) {
         throw new VelroniaException(String.valueOf(e.getClass().getName()) + StringDecoder.decode("") + e.getMessage(), e);
      }
   }

   /**
    * Parses PKCS#8 bytes through a KeyFactory for the current algorithm and provider; any failure
    * returns null with the error recorded instead of throwing.
    */
   public PrivateKey decodePrivateKey(byte[] blob) {
      try {
         KeyFactory keyFactory = KeyFactory.getInstance(this.algorithm, this.provider);
         PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(blob);
         return keyFactory.generatePrivate(spec);
      } catch (Throwable e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return null;
      }
   }

   /**
    * Parses X.509 SubjectPublicKeyInfo bytes using the algorithm field only, not the provider; any
    * failure returns null with the error recorded.
    */
   public PublicKey decodePublicKey(byte[] blob) {
      try {
         X509EncodedKeySpec keySpec = new X509EncodedKeySpec(blob);
         KeyFactory keyFactory = KeyFactory.getInstance(this.algorithm);
         return keyFactory.generatePublic(keySpec);
      } catch (Throwable e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return null;
      }
   }

   /**
    * Empty hook that generateKeyPairToFiles calls after generating a pair and before writing
    * either file, so an override sees the keys even when a write later fails.
    */
   protected void onKeyPairGenerated(PrivateKey privateKey, PublicKey publicKey) {
   }

   /**
    * Encrypts the text's bytes in one RSA block and encodes the result with ByteCodec so it can be
    * kept as text. The single doFinal call bounds the input: with a 2048-bit key and the PKCS#1
    * v1.5 padding that plain "RSA" selects in the standard JDK provider, at most 256 - 11 = 245
    * bytes fit.
    */
   public String encrypt(String someText, boolean forPrivate) throws VelroniaException {
      String encrypted = null;

      try {
         Cipher cipher = Cipher.getInstance("RSA");
         cipher.init(Cipher.ENCRYPT_MODE, forPrivate ? this.publicKey : this.privateKey);
         byte[] cipherText = cipher.doFinal(someText.getBytes(""));
         encrypted = new String(ByteCodec.encode(cipherText));
         return encrypted;
      } catch (Exception e) {
         throw new VelroniaException(String.valueOf(e.getClass().getName()) + StringDecoder.decode("") + e.getMessage(), e);
      }
   }

   /**
    * Returns a certificate only for an alias that is a certificate entry; key entries and unknown
    * aliases return null with a message and a cleared lastException.
    */
   public Certificate getTrustedCertificate(KeyStore keyStore, String pkAlias) {
      try {
         if (!keyStore.isCertificateEntry(pkAlias)) {
            this.errorMessage = StringDecoder.decode("") + pkAlias + StringDecoder.decode("");
            this.lastException = null;
            return null;
         } else {
            // Certificate entries carry no password, so the entry is read with a null protection
            // parameter.
            TrustedCertificateEntry pkeEntry = (TrustedCertificateEntry)keyStore.getEntry(pkAlias, (ProtectionParameter)null);
            if (pkeEntry == null) {
               this.errorMessage = StringDecoder.decode("") + pkAlias;
               return null;
            } else {
               return pkeEntry.getTrustedCertificate();
            }
         }
      } catch (Throwable e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return null;
      }
   }

   /**
    * Opens the file, loads the store with the password and closes the stream in finally on every
    * path. Each caught failure, such as a missing file (an IOException), returns null with the
    * error recorded; a null password throws NullPointerException to the caller.
    */
   public KeyStore loadKeyStore(File ksFile, String password, String type) {
      FileInputStream inFile = null;

      KeyStore result;
      try {
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         inFile = new FileInputStream(ksFile);
         keyStore.load(inFile, password.toCharArray());
         result = keyStore;
      } catch (KeyStoreException e) {
         this.lastException = e;
         this.errorMessage = e.getMessage();
         return null;
      } catch (IOException e) {
         this.lastException = e;
         this.errorMessage = e.getMessage();
         return null;
      } catch (CertificateException e) {
         this.lastException = e;
         this.errorMessage = e.getMessage();
         return null;
      } catch (NoSuchAlgorithmException e) {
         this.lastException = e;
         this.errorMessage = e.getMessage();
         return null;
      } finally {
         if (inFile != null) {
            try {
               inFile.close();
            } catch (IOException ignored) {
            }
         }

      }

      return result;
   }

   /**
    * A null store returns null without touching the error fields; a store failure returns null
    * with the error recorded.
    */
   public Enumeration<String> listAliases(KeyStore keyStore) {
      if (keyStore == null) {
         return null;
      } else {
         try {
            return keyStore.aliases();
         } catch (KeyStoreException e) {
            this.errorMessage = e.getMessage();
            this.lastException = e;
            return null;
         }
      }
   }

   /**
    * decodePrivateKey catches its own parse errors, so this catch sees only failures from reading
    * the file; either way the result is null with the error recorded.
    */
   public PrivateKey readPrivateKey(File theFile) {
      try {
         byte[] blob = FileUtil2.readBytes(theFile);
         return this.decodePrivateKey(blob);
      } catch (Throwable e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return null;
      }
   }

   public PublicKey readPublicKey(File theFile) {
      try {
         byte[] blob = FileUtil2.readBytes(theFile);
         return this.decodePublicKey(blob);
      } catch (Throwable e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return null;
      }
   }

   /**
    * Checks run in order: a certificate entry is rejected, then any alias that is not a key entry,
    * including an unknown one, and only then is the entry read. A null password means no
    * protection parameter. An entry that is not a PrivateKeyEntry fails the cast, and that, like
    * any exception, is caught and yields null.
    */
   public PrivateKey getPrivateKey(KeyStore keyStore, String pkAlias, String pkPassword) {
      try {
         ProtectionParameter protParam = null;
         if (pkPassword != null) {
            protParam = new PasswordProtection(pkPassword.toCharArray());
         }

         if (keyStore.isCertificateEntry(pkAlias)) {
            this.errorMessage = StringDecoder.decode("") + pkAlias;
            this.lastException = null;
            return null;
         } else if (!keyStore.isKeyEntry(pkAlias)) {
            this.errorMessage = StringDecoder.decode("") + pkAlias;
            this.lastException = null;
            return null;
         } else {
            PrivateKeyEntry pkeEntry = (PrivateKeyEntry)keyStore.getEntry(pkAlias, protParam);
            if (pkeEntry == null) {
               this.errorMessage = StringDecoder.decode("") + pkAlias;
               return null;
            } else {
               return pkeEntry.getPrivateKey();
            }
         }
      } catch (Throwable e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return null;
      }
   }

   public Throwable getLastException() {
      return this.lastException;
   }

   public String getErrorMessage() {
      return this.errorMessage;
   }

   /**
    * Writes the public key in its X.509 encoding first and the private key in PKCS#8 only if that
    * write succeeded, so a false result can leave just the public file on disk. The two named
    * exceptions and any other Throwable all return false with the error recorded.
    */
   public boolean generateKeyPairToFiles(File fltPublic, File fltPrivate, int keySize) {
      try {
         KeyPairGenerator kpg = KeyPairGenerator.getInstance(this.algorithm, this.provider);
         // The key size is taken from a system property, defaulting to 2048
         keySize = FileUtil2.parseIntOrDefault(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 2048);
         kpg.initialize(keySize);
         KeyPair kp = kpg.generateKeyPair();
         PrivateKey privateKey = kp.getPrivate();
         PublicKey publicKey = kp.getPublic();
         this.onKeyPairGenerated(privateKey, publicKey);
         boolean result = FileUtil2.writeBytes(fltPublic, publicKey.getEncoded());
         if (!result) {
            this.errorMessage = StringDecoder.decode("") + fltPublic;
            this.lastException = null;
            return false;
         } else {
            result = FileUtil2.writeBytes(fltPrivate, privateKey.getEncoded());
            if (!result) {
               this.errorMessage = StringDecoder.decode("") + fltPrivate;
               this.lastException = null;
               return false;
            } else {
               return true;
            }
         }
      } catch (NoSuchAlgorithmException e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return false;
      } catch (InvalidParameterException e) {
         this.errorMessage = e.getMessage();
         this.lastException = e;
         return false;
      } catch (Throwable e) {
         this.errorMessage = StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage();
         this.lastException = e;
         return false;
      }
   }

   /**
    * Reads the private key file before the public one; an unreadable file leaves its key null, and
    * if both fail the recorded error is the public key's.
    */
   public RsaKeyManager(File fltPublicKey, File fltPrivateKey) {
      this.algorithm = "RSA";
      this.provider = "";
      this.privateKey = this.readPrivateKey(fltPrivateKey);
      this.publicKey = this.readPublicKey(fltPublicKey);
   }

   public RsaKeyManager() {
      this.algorithm = "RSA";
      this.provider = "";
   }

   /**
    * Delegates to loadKeyStore with a fixed store type, so results and error handling are the
    * same.
    */
   public KeyStore loadKeyStoreDefault(File ksFile, String password) {
      return this.loadKeyStore(ksFile, password, StringDecoder.decode(""));
   }
}
