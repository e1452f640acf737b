package com.velronia.icapclient.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import unnamed.StringDecoder;

/**
 * Input/output, digest and size formatting helpers.
 * 
 */
public final class IoUtils {

  /** This method will construct the class */
  IoUtils() {

  }

  /**
   * This method will compute the digest for the given message digest (the first argument)
   * and the input file
   * 
   * @param digestAlg The name of the message digest algorithm
   * @param input The input file
   * @throws IOException
   * @return The formatted digest
   */
  public String computeDigest(String digestAlg, File input) throws IOException {
    MessageDigest md = getDigest(digestAlg);
    InputStream in = new BufferedInputStream(new FileInputStream(input));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DigestOutputStream md_out = new DigestOutputStream(out, md);
    copyBlocks(in, md_out);
    return formatDigest(digestAlg, md);
  }

  /**
   * Computes the digest of the given file and returns it in string format
   * 
   * @param file The file to be digested
   * @return formatted digest value
   * @throws IOException
   */
  public String digestFile(File file) throws IOException {
    return computeDigest("", file);
  }

  /**
   * Reads the url's content and returns it as bytes
   * 
   * @param url The url to be read
   * @return The binary content
   * @throws IOException
   */
  public byte[] readUrlBytes(URL url) throws IOException {
    return readStream(url.openStream());
  }

  /**
   * Returns the digest instance. Note that there is a given algorithm that is passed to this
   * method. This value will be MD5, SHA1, SHA256 etc...
   * 
   * @param digestAlg The name of the message digest algorithm
   * @return Instance of the message digest
   * @throws IOException If the digest algorithm does not exist
   */
  public MessageDigest getDigest(String digestAlg) throws IOException {
    MessageDigest ret;
    try {
      ret = MessageDigest.getInstance(digestAlg);
    } catch (NoSuchAlgorithmException nsae) {
      throw new IOException(nsae.getMessage(), nsae);
    }

    return ret;
  }

  /**
   * Converts the stream into a byte array. This method will close the stream object
   * 
   * @param in The stream to be read
   * @return The content of the stream
   * @throws IOException
   */
  public byte[] readStream(InputStream in) throws IOException {
    byte[] ret;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      copy(in, baos);
      ret = baos.toByteArray();
    } finally {
      try {
        in.close();
      } catch (IOException ignore) {
        ;
      }
    }

    return ret;
  }

  /**
   * This method will return the singleton instance of this class
   */
  public static IoUtils getInstance() {
    return IoUtilsHolder.INSTANCE;
  }

  //---[ Related to size arithmetics ]---------------------------------------------------

  /** Formats the given size using decimal (1000 based) units */
  public String formatSi(long bytes) {

    if ((-1000 < bytes) && (bytes < 1000)) {
      return bytes + StringDecoder.decode("");
    }

    CharacterIterator ci = new StringCharacterIterator(StringDecoder.decode(""));
    while ((bytes <= -999950) || (bytes >= 999950)) {
      bytes /= 1000;
      ci.next();
    }
    return String.format(StringDecoder.decode(""), bytes / 1000.0, ci.current());

  }

  /** Formats the given size using binary (1024 based) units */
  public String formatBinarySize(long bytes) {

    long absB = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
    if (absB < 1024) {
      return bytes + StringDecoder.decode("");
    }
    long value = absB;
    CharacterIterator ci = new StringCharacterIterator(StringDecoder.decode(""));
    for (int i = 40; i >= 0 && absB > 0xfffccccccccccccL >> i; i -= 10) {
      value >>= 10;
      ci.next();
    }
    value *= Long.signum(bytes);
    return String.format(StringDecoder.decode(""), value / 1024.0, ci.current());
  }

  /**
   * Copy from input stream to output stream. Nothing is copied if either stream is null.
   * 
   * @param input InputStream to be read
   * @param output OutputStream to be written
   * @return Count of the number of bytes transferred
   * @throws IOException In case of I/O problems
   */
  public long copy(InputStream input, OutputStream output) throws IOException {
    long count = 0;
    int n;
    byte[] buf;
    if ((input != null) && (output != null)) {
      buf = new byte[8192];
      while ((n = input.read(buf)) > 0) {
        output.write(buf, 0, n);
        count += n;
      }
    }
    return count;
  }

  /**
   * Returns the contents of the file in a byte array.
   * 
   * @param file This file which will be read.
   * @return Byte array of the file's content
   * @throws IOException in case of I/O problems
   */
  public byte[] readFileBytes(File file) throws IOException {
    return readStream(new FileInputStream(file));
  }

  /**
   * Copies blocks from the input to the output until the end of the input is reached.
   * 
   * @return Count of the number of bytes read
   */
  public static long copyBlocks(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int n = in.read(buf);
    long total = 0;
    int m = 0;
    boolean flag;
    if (n > 0) {
      total += n;
      m = n;
      flag = true;
    } else {
      flag = false;
    }
    while (true) {
      if (flag) {
        if (m == -1) {
          return total;
        }
        out.write(buf, 0, n);
        if ((n = in.read(buf)) > 0) {
          total += n;
        }
        flag = false;
        continue;
      }
      m = n;
      flag = true;
    }
  }

  /** Formats the digest value together with the algorithm name */
  public String formatDigest(String s, MessageDigest messagedigest) {
    StringBuilder sb = new StringBuilder();
    sb.append(StringDecoder.decode(""));
    sb.append(s);
    sb.append(StringDecoder.decode(""));
    sb.append(String.format(StringDecoder.decode("") + messagedigest.getDigestLength() * 2
        + StringDecoder.decode(""), new Object[] {new BigInteger(1, messagedigest.digest())}));
    return sb.toString();
  }

}
