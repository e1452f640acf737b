/*
 * Wraps a pair of JCE ciphers, one set up to encrypt and one to decrypt. They are built either
 * from a passphrase through password-based key derivation or from a given secret key plus an IV
 * parameter. Instance methods pass strings through them, as charset bytes and then ByteCodec text,
 * or pipe streams through CipherOutputStream or CipherInputStream using a shared buffer. A
 * command-line main parses flag and value pairs and then either writes a newly generated DES key
 * to a file or reads a key file and encrypts or decrypts one file into another through cryptFile.
 * Failures are logged, printed or swallowed rather than thrown.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

/**
 * Encrypts and decrypts strings and streams.
 */
public class StreamCipher {

  /**
   * Initialised once by a constructor and reused for every call; doFinal returns a Cipher to its
   * initialised state, so repeated encrypt calls each start fresh.
   */
  private Cipher encryptor;
  /**
   * Salt and iterations feed both the key spec and the parameter spec, so an instance that
   * decrypts must use the same values as the one that encrypted.
   */
  byte[] salt = {};
  /**
   * Shared by generateKeyFile and cryptFile, so key bytes written by one are read back as the same
   * kind of key by the other.
   */
  private static final String algorithm = "DES";
  /**
   * Used as the charset name in both encrypt and decrypt; both must use the same one for text to
   * round-trip.
   */
  private static final String emptyText = "";
  int iterations = 19;
  private Cipher decryptor;
  /**
   * Shared by encryptStream and decryptStream, so one instance should run only one stream copy at
   * a time.
   */
  private byte[] buffer = new byte[1024];
  
  /**
   * This main method can be used to generate a key file or to warp/unwarp any file
   * @param args
   */
  public static void main(String[] args) {

    // A flag with its value is two arguments, so fewer than three cannot describe a full run.
    if (args.length < 3) {
      printUsage();
      return;
    }
    
    // Mode 1 selects key generation and any other value processes files; encrypt stays true unless
    // a direction value says otherwise.
    int mode = 0;
    String in = null;
    String out = null;
    String kf = null;
    boolean encrypt = true;
    // Flags that take a value consume it with ++i; when such a flag is last, its i + 1 guard fails
    // and it falls through to the unknown-option branch, which prints and exits.
    for (int i = 0 ; i < args.length ; i++) {
      String str = args[i];
      if (str.startsWith("")) {
        if (str.equals(StringDecoder.decode("")) && i + 1 < args.length) {
          in = args[++i];
        } else if (str.equals(StringDecoder.decode("")) && i + 1 < args.length) {
          String val = args[++i];
          // A direction value matching neither word stops the program before any work is done.
          if (val.equals(StringDecoder.decode(""))) {
            encrypt = true;
          } else if (val.equals(StringDecoder.decode(""))){
            encrypt = false;
          } else {
            System.err.println(StringDecoder.decode(""));
            return;
          }
        } else if (str.equals(StringDecoder.decode("")) && i + 1 < args.length) {
          kf = args[++i];
        } else if (str.equals(StringDecoder.decode("")) && i + 1 < args.length) {
          out = args[++i];
        } else if (str.equals(StringDecoder.decode(""))) {
          mode = 1;
        } else {
          System.out.println(StringDecoder.decode("") + str);
          return;
        }
      }
    }
    
    // Generation needs both the mode flag and a non-empty key-file path; otherwise the arguments
    // are treated as a file job.
    if (mode == 1 && kf != null && kf.length() > 0) {
      if (generateKeyFile(new File(kf))) {
        System.out.println(StringDecoder.decode("") + kf);
      } else {
        System.err.println(StringDecoder.decode(""));
        return;
      }
      
    } else {
      processFiles(in, out, kf, encrypt);
      System.out.println(StringDecoder.decode(""));
    }
  }
  
  /**
   * This method accepts an input file and produces an output file. The 
   * encryption key is read from the key file.
   * @param in
   * @param out
   * @param kf
   * @param encrypt true indicates encryption and false indicates decryption
   */
  private static void processFiles(String in, String out, String kf, boolean encrypt) {
    // Both in and kf must be non-null here, since File rejects a null path with
    // NullPointerException.
    File fileIn = new File(in);
    File fileK = new File(kf);
    // Returning here means the key file is never read and no output file is created.
    if (fileIn.exists() == false) {
      System.err.println(StringDecoder.decode("") + in + StringDecoder.decode(""));
      return;
    }
    byte[] key;
    try {
      // A FileNotFoundException from cryptFile opening either file is an IOException, so it also
      // ends up in this catch and is reported with the key-file path.
      key = FileUtils.readFileBytes(fileK);
      StreamCipher.cryptFile(fileIn, new File(out), key, encrypt);
    } catch (IOException e) {
      System.err.println(StringDecoder.decode("") + kf + StringDecoder.decode(""));
    }
  }

  /**
   * Printout the usage of this program
   */
  private static void printUsage() {
    System.out.println(StringDecoder.decode(""));
  }
  
  /**
   * Generates the key for this application.
   * @param fileK where to keep the key.
   * @return true if the key file was written
   */
  public static boolean generateKeyFile(File fileK) {
    try {
    // The encoded DES key is written as raw bytes, which is the form processFiles reads back.
    KeyGenerator kgen = KeyGenerator.getInstance(algorithm);
    SecretKey key =  kgen.generateKey();
    return FileUtils.writeBytesToFile(fileK, key.getEncoded());
    } catch (NoSuchAlgorithmException e) {
      // main treats the false result as a failed generation and prints an error.
      LoggingFW.log(40000,"",StringDecoder.decode(""));
    }
    return false;
  }

  public StreamCipher(String passPhrase) {
    try {

      // The Cipher is created from key.getAlgorithm() so that it matches the algorithm the factory
      // derived the key for.
      PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterations);
      SecretKey key = SecretKeyFactory.getInstance(StringDecoder.decode("")).generateSecret(keySpec);
      encryptor = Cipher.getInstance(key.getAlgorithm());
      decryptor = Cipher.getInstance(key.getAlgorithm());

      AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterations);

      encryptor.init(Cipher.ENCRYPT_MODE, key, paramSpec);
      decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);
    } catch (InvalidAlgorithmParameterException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (InvalidKeySpecException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (NoSuchPaddingException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (NoSuchAlgorithmException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (InvalidKeyException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
  }

  public StreamCipher(SecretKey key) {
    // Both ciphers get the same key and IV, so data from one instance can be decrypted by another
    // built from the same key.
    byte[] iv = {};
    AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
    try {
      encryptor = Cipher.getInstance("");
      decryptor = Cipher.getInstance("");
      encryptor.init(Cipher.ENCRYPT_MODE, key, ivSpec);
      decryptor.init(Cipher.DECRYPT_MODE, key, ivSpec);
    } catch (InvalidAlgorithmParameterException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (NoSuchPaddingException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (NoSuchAlgorithmException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    } catch (InvalidKeyException e) {
      LoggingFW.log(40000, this, e.getMessage(), e);
    }
  }

  /**
   * Any padding, block-size or charset failure returns null, so callers must check the result.
   */
  public String encrypt(String str) {
    try {
      // Encode the string into bytes
      byte[] utf8 = str.getBytes(emptyText);
      
      // Encrypt
      byte[] enc = encryptor.doFinal(utf8);
      
      // Encode bytes to get a string
      return new String(ByteCodec.encode(enc));
    } catch (BadPaddingException e) {
    } catch (IllegalBlockSizeException e) {
    } catch (UnsupportedEncodingException e) {
    }
    return null;
  }

  /**
   * Reverses encrypt: ByteCodec text to bytes, decrypt, then bytes to a string; a wrong key or
   * altered text typically fails at padding and returns null.
   */
  public String decrypt(String str) {
    try {
      // Decode the string to get bytes
      byte[] dec = ByteCodec.decode(str.toCharArray());

      // Decrypt
      byte[] utf8 = decryptor.doFinal(dec);

      // Decode into a string
      return new String(utf8, emptyText);
    } catch (BadPaddingException e) {
    } catch (IllegalBlockSizeException e) {
    } catch (UnsupportedEncodingException e) {
    }
    return null;
  }
  
  /**
   * Closing the CipherOutputStream runs the final doFinal and writes the last block, then closes
   * out; the input is left open for the caller.
   */
  public void encryptStream(InputStream in, OutputStream out) {

    try {
      out = new CipherOutputStream(out, encryptor);

      int numRead = 0;
      // Copying stops only when read returns -1; a zero-length read just loops again.
      while ((numRead = in.read(buffer)) >= 0) {
        out.write(buffer, 0, numRead);
      }
      out.close();
    } catch (java.io.IOException e) {
    }
  }

  /**
   * Decryption happens while reading, and the last block comes out when the wrapped input reaches
   * its end; an IOException is swallowed and may leave the output partial.
   */
  public void decryptStream(InputStream in, OutputStream out) {

    try {
      in = new CipherInputStream(in, decryptor);

      int numRead = 0;
      while ((numRead = in.read(buffer)) >= 0) {
        out.write(buffer, 0, numRead);
      }
      out.close();
    } catch (java.io.IOException e) {
    }
  }

  /**
   * Each call wraps the raw key bytes as a DES key and builds a fresh instance, so key bytes of
   * the wrong length fail inside that constructor and are logged there.
   */
  private static void cryptFile(File fileIn, File fileOut, byte[] key, boolean encrypt) throws FileNotFoundException {
    
    SecretKeySpec spec = new SecretKeySpec(key,algorithm);
    StreamCipher crypto = new StreamCipher(spec);
    BufferedInputStream is = new BufferedInputStream(new FileInputStream(fileIn));
    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(fileOut));
    if (encrypt) {
      System.out.println(StringDecoder.decode("") + fileIn.getName());
      crypto.encryptStream(is, os);
    } else {
      System.out.println(StringDecoder.decode("") + fileIn.getName());
      crypto.decryptStream(is, os);
    }    
    // The stream methods close only the output, so closing the input here releases the file
    // handle.
    try { is.close(); os.close(); } catch (IOException e) { System.err.println(e.getMessage());}
  }
}
