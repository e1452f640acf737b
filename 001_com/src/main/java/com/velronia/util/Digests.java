/*
 * Computes message digests of byte arrays, strings and files and turns them into hex text. Two
 * algorithms are looked up by name through getDigest: createDigest serves digest2, hashFirstBytes
 * and the file hashes, and createDefaultDigest serves digestDefault and digestString. File hashing
 * goes hashFileByPath, then hashFile, then hashFirstBytes, which streams the file in 4 KB chunks,
 * while hashFileContent reads the whole file into memory first. Each call builds its own
 * MessageDigest, so no state is shared between calls.
 */
package com.velronia.util;

import com.velronia.core.errors.ProcessingException;
import com.velronia.logging.Logger2;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.StringDecoder;

public class Digests {
    
    
    /**
     * <p>The empty string ("")
     */
    private static final String EMPTY = "";
    
    /**
     * One-shot digest: the result length is fixed by the algorithm, whatever the input length.
     */
    public static byte[] digest2(byte[] bytes) {
        MessageDigest md = createDigest();
        return md.digest(bytes);
    }
    
    private static MessageDigest createDigest() {
        return getDigest(StringDecoder.decode(""));
    }
    
    /**
     * Masks the byte to 0..255, so byte -1 becomes 255 ("ff" in toHex) instead of the
     * sign-extended int -1, which Integer.toHexString prints as "ffffffff".
     */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
    
    /**
     * <p>Hashes the content of the given file.
     * 
     * @param filePath
     * @throws ProcessingException
     */
    public static String hashFileByPath(String filePath) throws ProcessingException {
        return hashFile(new File(filePath));
    }
    
    /**
     * <p>Creates a byte array that represents the content of the string given.
     * 
     * @param s
     */
    public static byte[] digestString(String s) {
        // getBytes() uses the platform default charset, and this goes through the default digest
        // rather than the one digestText and digest2 use.
        return digestDefault(s.getBytes());
    }
    
    public static String toHex(byte[] bytes) {
        
        // Null and empty input both give the empty string instead of throwing.
        if (bytes == null || bytes.length == 0) {
            return EMPTY;
        }
        
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        String str;
        
        for (int i = 0; i < bytes.length; i++) {
            // Values 0 to 15 give a one-character string and take the first branch, for example
            // byte 10 gives "a".
            str = Integer.toHexString(toUnsigned(bytes[i]));
            if (str.length() == 1) {
                sb.append("").append(str);
            }
            else {
                sb.append(str);
            }
        }
        return sb.toString();
    }
    
    public static String hashHex(String content, Charset charset) {
        
        return toHex(digest2(content.getBytes(charset)));
        
    }
    
    /**
     * <p>Generates a hash code of the given file's whole content
     * and logs how long it took.
     * 
     * @param file
     */
    public static String hashFile(File file) throws ProcessingException {
        long length;
        long start;
        
        start = System.currentTimeMillis();
        length = file.length();
        
        // Passing the full file length makes hashFirstBytes digest the whole file.
        String s = hashFirstBytes(file, length);
        
        
        Logger2.log(10000, StringDecoder.decode(""), (System.currentTimeMillis() - start) + StringDecoder.decode("") +
            file.getAbsolutePath() + StringDecoder.decode("") + (s == null ? StringDecoder.decode("") : s) + StringDecoder.decode(""));
        return s;
    }
    
    public static byte[] digestDefault(byte[] bytes) {
        MessageDigest md = createDefaultDigest();
        return md.digest(bytes);
        
    }
    
    /**
     * <p>Hash the content of the file in memory.
     * 
     * @param filePath
     */
    public static String hashFileContent(String filePath) throws ProcessingException {
        byte[] bytes;
        File file;
        
        bytes = null;
        try {
            file = new File(filePath);
            // A missing file fails fast, and read errors are wrapped in ProcessingException with
            // their cause.
            if (file.exists()== false) {
                throw new ProcessingException(StringDecoder.decode("") + filePath);
            }
            // Memory use grows with file size, unlike the chunked hashFirstBytes.
            bytes = FileUtils.readBytes(file);
            
            return toHex(digest2(bytes));
        } catch (IOException e) {
            throw new ProcessingException(e.getMessage(), e);
        }
    }
    
    /**
     * @param content
     */
    public static byte[] digestText(String content) {
        return digest2(content.getBytes());
    }
    
    /**
     * <p>See {@link #createDigest()}.
     */
    private static MessageDigest createDefaultDigest() {
        return getDigest(StringDecoder.decode(""));
    }
    
    /**
     * <p>Hash the given text into a string.
     * 
     * @param text
     */
    public static String hashUtf8(String text) {
        return hashHex(text, StandardCharsets.UTF_8);
    }
    
    /**
     * <p>Hashes the specified number of bytes to generate
     * a hash code. This is a way to generate a hash quickly
     * and to use only a portion of the file. Remember that the
     * length of the result of the digest is constant.
     * 
     * @param file
     * @param byteCount
     */
    public static String hashFirstBytes(File file, long byteCount) throws ProcessingException {
        InputStream in;
        MessageDigest digest;
        byte[] bytes;
        int numberOfBytesToRead;
        int difference;
        int numberOfBytesRead;
        
        bytes = null;
        // Chunk size of 4096 bytes, reused as the read buffer.
        difference = 4 * 1024;
        
        digest = createDigest();
        
        try {
            bytes = new byte[difference];
            in = new BufferedInputStream(new FileInputStream(file));
            int numberOfBytesRead2 = 0;
            
            while (true) {
                // Shrinks the last read so that no more than byteCount bytes are digested. For
                // byteCount 10000 it reads 4096, 4096 and 1808, then computes 0 and stops. For
                // byteCount 0 it stops at once and digests nothing.
                if (byteCount < numberOfBytesRead2 + difference) {
                    numberOfBytesToRead = (int)(byteCount - numberOfBytesRead2);
                    if (numberOfBytesToRead == 0) {
                        break;
                    }
                }
                else {
                    numberOfBytesToRead = difference;
                }
                
                // read may return fewer bytes than asked, so only that many are fed to the digest.
                // A return of -1 ends the loop when the file is shorter than byteCount.
                if ((numberOfBytesRead = in.read(bytes, 0, numberOfBytesToRead)) == -1) {
                    break;
                }
                digest.update(bytes, 0, numberOfBytesRead);
                numberOfBytesRead2 += numberOfBytesRead;
            }
            in.close();
            // Warns at level 30000 only when the whole file was requested but fewer bytes were
            // read. The hash is still returned.
            if (file.length() == byteCount && numberOfBytesRead2 != byteCount) {
                Logger2.log(30000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(file).append(
                    StringDecoder.decode("")).append(numberOfBytesRead2).append(StringDecoder.decode("")).append(byteCount).append(
                    StringDecoder.decode("")).toString());
            }
            
            bytes = digest.digest();
            return toHex(bytes);
            
        }
        catch (FileNotFoundException e) {
            // File-not-found loses the cause; other IOExceptions keep it.
            throw new ProcessingException(StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
        }
        catch (IOException e) {
            throw new ProcessingException(StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + byteCount +
                StringDecoder.decode("") + e.getMessage(), e);
        }
        
    }
    
    
    static MessageDigest getDigest(String algorithm) {
        
        try {
            // Turns the checked exception into an unchecked one, so callers need not catch it.
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e2) {
            throw new RuntimeException(e2.getMessage());
        }
    }
    
}
