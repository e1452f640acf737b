package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.listener.FileResultListener;
import com.velronia.commons.progress.ProgressListener;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.ZipConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

// Encrypts and decrypts files, streams and strings with AES
public class FileEncryptor {
	private Cipher decryptCipher;
	private Cipher encryptCipher;
	private static final String ALGORITHM = "AES";
	private static final String ALGORITHM_NAME = "AES";
	int version = 19;
	private byte buffer[] = new byte[4096];
	private HeaderInfo header;
	private boolean useAes256;
	public static String suffix = "";

	private static class HeaderInfo {
		private int keyHash; // 4 bytes
		private boolean keyMatches = false;
		private boolean valid = false;

		private int keyBits; // 4 bytes
		private long originalSize = 0; // 8 bytes
		private long mode = 0; // 4 bytes

		HeaderInfo() {
		}

		public String describe() {
			return StringDecoder.decode("") + keyHash + StringDecoder.decode("") + keyBits + StringDecoder.decode("") + mode + StringDecoder.decode("") + originalSize + StringDecoder.decode("") + keyMatches;
		}
	}

	private long totalSize;
	private ProgressListener progressListener = null;
	private long bytesProcessed = 0; // bytes read while encrypting or decrypting
	private static final long PROGRESS_INTERVAL = 300L;
	private String errorMessage = null;

	/**
	 * Returns -2 if the file doesn't exist, -3 if the file doesn't have an encryption header (AES header), -1 if the key hash doesn't match, 1 if the
	 * key hash matches and -100 if any exception is thrown
	 */
	public int verifyFile(File zipFile, int keyHash) {

		try {
			if (zipFile == null || zipFile.exists() == false) {
				return -2;
			}

			InputStream inputStream = new BufferedInputStream(new FileInputStream(zipFile));
			HeaderInfo header = this.readHeader(keyHash, inputStream);
			inputStream.close();

			if (header.valid == false) {
				return -3;
			} else if (header.keyMatches == false) {
				return -1;
			} else {
				return 1;
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + zipFile + StringDecoder.decode("") + e.getMessage());
		}
		return -100;
	}

	/**
	 * Encrypt the secret using AES algorithm.
	 * 
	 * @param uncryptedString
	 * @return
	 * @throws VelroniaException
	 */
	public static String encryptText(String uncryptedString) throws VelroniaException {
		if (uncryptedString == null) {
			return null;
		}

		uncryptedString = new String(ByteCodec.encode(uncryptedString.getBytes(StandardCharsets.UTF_8)));
		String encryptedText = encryptWithPassword(uncryptedString, "");
		encryptedText += suffix;
		return encryptedText;
	}

	/**
	 * Encrypts the text with the given password and returns the encoded result.
	 * 
	 * @param clearText
	 * @param password
	 * @return
	 * @throws VelroniaException
	 */
	public static String encryptWithPassword(String clearText, String password) throws VelroniaException {
		byte[] uncryptedBytes = null;

		if (clearText == null) {
			clearText = "";
		}
		// Convert text to bytes using UTF-8 encoding, encrypt, encode
		uncryptedBytes = encryptBytes(clearText.getBytes(StandardCharsets.UTF_8), password);
		return new String(ByteCodec.encode(uncryptedBytes));
	}

	/**
	 * Decrypts a text created by encryptText.
	 * 
	 * @param encryptedText
	 * @return
	 * @throws VelroniaException
	 */
	public static String decryptText(String encryptedText) throws VelroniaException {
		if (encryptedText == null) {
			return null;
		} else if (!encryptedText.endsWith(FileEncryptor.suffix)) {
			throw new VelroniaException(StringDecoder.decode(""), 5006);
		}
		encryptedText = encryptedText.substring(0, encryptedText.length() - FileEncryptor.suffix.length());
		encryptedText = decryptWithPassword(encryptedText, "");
		return new String(ByteCodec.decode(encryptedText.toCharArray()), StandardCharsets.UTF_8);

	}

	/**
	 * Encrypts the string and URL-encodes the result
	 * 
	 * @param key
	 * @return
	 */
	public static String encryptForUrl(String key) {
		try {
			key = FileEncryptor.encryptText(key);
			key = URLEncoder.encode(key, "");
			return key;
		} catch (UnsupportedEncodingException e) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + e.getMessage());
		}
		catch (VelroniaException se) {
			LoggingFW.log(40000, "", StringDecoder.decode("") + se.getMessage());
		}
		return "";
	}

	/**
	 * Encrypts the bytes with the given password.
	 * 
	 * @param plain
	 * @return
	 */
	public static byte[] encryptBytes(byte[] plain, String passwordString) throws VelroniaException {

		try {

			if (passwordString == null) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
			if (passwordString.length() > 16) {
				passwordString = passwordString.substring(0, 16);
			}

			String algorithm = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			String format = System.getProperty(StringDecoder.decode(""), ALGORITHM);

			SecretKeySpec secret = new SecretKeySpec(passwordString.getBytes(""), format);
			Cipher encryptionCipher = Cipher.getInstance(algorithm);
			encryptionCipher.init(Cipher.ENCRYPT_MODE, secret);

			return encryptionCipher.doFinal(plain);

		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Decrypts an encoded text with the given password.
	 * 
	 * @param encypted
	 * @return
	 */
	public static String decryptWithPassword(String encypted, final String masterPassword) throws VelroniaException {
		byte[] clear = null;

		if (encypted == null || encypted.length() < masterPassword.length()) {
			throw new VelroniaException(StringDecoder.decode(""));
		}
		clear = decryptBytes(ByteCodec.decode(encypted.toCharArray()), masterPassword);
		return new String(clear);
	}

	/**
	 * Decrypts the bytes with the given password.
	 * 
	 * @param encrypted
	 * @return
	 */
	public static byte[] decryptBytes(final byte[] encrypted, String passwordString) throws VelroniaException {

		try {

			if (passwordString == null) {
				throw new VelroniaException(StringDecoder.decode(""));
			}
			if (passwordString.length() > 16) {
				passwordString = passwordString.substring(0, 16);
			}
			SecretKeySpec secret = new SecretKeySpec(passwordString.getBytes(""), ALGORITHM);
			Cipher decryptionCipher = Cipher.getInstance(StringDecoder.decode(""));
			decryptionCipher.init(Cipher.DECRYPT_MODE, secret);
			return decryptionCipher.doFinal(encrypted);
		} catch (Exception e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Constructor
	 * 
	 * @param pListener
	 *            Receives progress updates
	 */
	public FileEncryptor(ProgressListener pListener) {
		this.useAes256 = false;
		this.progressListener = pListener;
	}

	/**
	 * Constructor
	 * 
	 * @param useAes256
	 *            if true AES256 key strength will be used, otherwise AES128
	 */
	public FileEncryptor(boolean useAes256) {
		this.useAes256 = useAes256;
		int limit = ZipConfig.getConfiguredLimit();
		if (useAes256 && limit < 162) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			this.useAes256 = false;
		}
	}

	/**
	 * Constructor
	 */
	public FileEncryptor() {
	}

	/**
	 * Get the status of a file. Does not work with encrypted ZIPs
	 * 
	 * @param file
	 *            The file to check the status
	 * @return 1 if the file is encrypted, 0 if not, -1 if the file doesn't exist or can't be read
	 */
	public int getStatus(File file) {
		return this.getFileStatus(file, null);
	}

	/**
	 * Get the status of a file for a given password. Does not work with encrypted ZIPs
	 * 
	 * @param file
	 * @param password
	 *            Optional. If not provided the file will be checked only for being encrypted or not.
	 * @return 1 if encrypted (with a matching password), 2 if encrypted with another password, 0 if not encrypted, -1 if the file doesn't exist or
	 *         can't be read
	 */
	public int getFileStatus(File file, String password) {
		if (file.exists() == false) {
			return -1;
		}

		try {
			int hash = 0;
			if (password != null) {
				hash = password.hashCode();
			}

			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			HeaderInfo header = this.readHeader(hash, inputStream);
			inputStream.close();

			if (password == null) {
				///////// MATCHING PASSWORD IS NOT TESTED ////////
				if (header.valid) {
					return 1; // encrypted file
				} else {
					return 0; // not encrypted
				}
			}

			// If header matches the AES framework
			else if (header.valid) {
				// ...and the passwords match
				if (header.keyMatches) {
					return 1;
				} else {
					return 2;
				}
			}

			// If header doesn't match AES framework
			else {
				return 0;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * Returns a string that describes the header information.
	 * 
	 * @return Header information
	 */
	public String getHeaderInfo() {
		if (this.header == null) {
			return StringDecoder.decode("");
		} else {
			return this.header.describe();
		}
	}

	/**
	 * Returns the original file size as recorded in the file header
	 * 
	 * @param file
	 * @return the size, -1 if the file doesn't exist, -2 if the header is not valid, -3 if the key hash doesn't match, -4 on a read error
	 */
	public long getOriginalSize(File file, int hash) {
		if (file.exists() == false) {
			return -1;
		}

		try {
			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
			HeaderInfo header = this.readHeader(hash, inputStream);
			inputStream.close();

			if (header.valid == false) { // The header is not valid
				return -2;
			} else if (header.keyMatches == false) { // The passwords don't match
				return -3;
			} else {
				return header.originalSize;
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return -4;
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Derives a 256 bit AES key from the password using a password-based key derivation
	 * 
	 * @param key
	 * @return
	 */
	private SecretKey deriveKey(String key) {

		try {
			SecretKeyFactory kf = SecretKeyFactory.getInstance(StringDecoder.decode(""));
			PBEKeySpec ks = new PBEKeySpec(key.toCharArray(), this.salt, 65536, 256);
			SecretKey s = kf.generateSecret(ks);
			return new SecretKeySpec(s.getEncoded(), ALGORITHM_NAME);

		} catch (InvalidKeySpecException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;

	}

	// ---------------------------------------------------------------------------------------

	byte[] salt = new byte[] {};

	/**
	 * Create a secret key from the first 16 bytes of the password, padded if it is shorter
	 * 
	 * @param key
	 * @return
	 */
	private SecretKey deriveSimpleKey(String key) {
		final int keyLength = 16;
		if (key == null) {
			return null;
		}
		if (key.length() < keyLength) {
			key = FileUtils.padRight(key, keyLength, '0');
		}

		byte[] allBytes = key.getBytes();
		byte[] shortBytes = new byte[keyLength];
		for (int index = 0; index < keyLength; index++) {
			shortBytes[index] = allBytes[index];
		}
		return new SecretKeySpec(shortBytes, ALGORITHM_NAME);
	}

	/**
	 * Writes a newly generated AES key to the given file
	 * 
	 * @return true if the key was written
	 */
	public static boolean writeRandomKey(File outputFile) {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM_NAME);
			SecretKey skey = kgen.generateKey();
			return FileUtils.writeBytesToFile(outputFile, skey.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, "", StringDecoder.decode(""));
			return false;
		}
	}

	// =========================================================================================

	/**
	 * Checks the file header.
	 * 
	 * @param keyHash
	 *            Hash of the password to compare with the stored one
	 * @param inputStream
	 * @return the header read from the stream
	 */
	private HeaderInfo readHeader(int keyHash, InputStream inputStream) {
		HeaderInfo header = new HeaderInfo();
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		try {
			String algorithm = dataInputStream.readUTF();
			header.valid = algorithm.equals(ALGORITHM_NAME);

			if (header.valid == false) {
				return header;
			}

			header.keyHash = dataInputStream.readInt();
			header.keyMatches = keyHash == header.keyHash;

			header.keyBits = dataInputStream.readInt();
			header.originalSize = dataInputStream.readLong();
			header.mode = dataInputStream.readInt();

			// Check for consistency between the mode and bits
			boolean consistent = (header.keyBits == 256 && header.mode == 2) || (header.keyBits == 128 && header.mode == 1);
			if (consistent == false) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + header.keyBits + StringDecoder.decode("") + header.mode);
			}
		} catch (IOException e) {
			header.valid = false;
		}

		return this.header = header;

	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Process the source file and place the output in destination
	 */
	public void processFile(File source, File dest, final String password, boolean encrypting) throws IOException, VelroniaException {
		if (this.useAes256) {
			this.initCiphers(this.deriveKey(password));
		} else {
			this.initCiphers(this.deriveSimpleKey(password));
		}

		if (this.errorMessage != null) {
			throw new VelroniaException(this.errorMessage);
		}

		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(source));
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(dest));
		this.totalSize = source.length();
		this.bytesProcessed = 0;

		if (encrypting) { // Write the header
			LoggingFW.log(10000, "", StringDecoder.decode("") + source.getName());
			DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
			dataOutputStream.writeUTF(ALGORITHM_NAME);
			dataOutputStream.writeInt(password.hashCode());
			dataOutputStream.writeInt(this.useAes256 ? 256 : 128);
			dataOutputStream.writeLong(source.length());
			dataOutputStream.writeInt(this.useAes256 ? 2 : 1);

			long writtenBytes = this.encryptAndCopy(inputStream, outputStream);
			if (writtenBytes != source.length()) {
				throw new VelroniaException(StringDecoder.decode("") + source.getAbsolutePath() + StringDecoder.decode("") + writtenBytes);
			}
		} else {
			LoggingFW.log(10000, "", StringDecoder.decode("") + source.getName());
			HeaderInfo headerMatched = this.readHeader(password.hashCode(), inputStream);

			if (headerMatched.valid == false) {
				inputStream.close();
				outputStream.close();
				throw new VelroniaException(StringDecoder.decode(""), 1);
			} else if (headerMatched.keyMatches == false) {
				inputStream.close();
				outputStream.close();
				throw new VelroniaException(StringDecoder.decode("") + password.hashCode() + StringDecoder.decode("") + headerMatched.keyHash,
						2);
			}

			// Passwords are compared by their hash codes only

			// If necessary re-create the ciphers using the right key strength
			else if (headerMatched.keyBits == 256 && useAes256 == false) {
				this.useAes256 = true;
				this.initCiphers(this.deriveKey(password));
				if (this.errorMessage != null) {
					inputStream.close();
					outputStream.close();
					throw new VelroniaException(this.errorMessage);
				}
			}

			else if (headerMatched.keyBits == 128 && this.useAes256 == true) {
				this.useAes256 = false;
				this.initCiphers(this.deriveSimpleKey(password));
				if (this.errorMessage != null) {
					inputStream.close();
					outputStream.close();
					throw new VelroniaException(this.errorMessage);
				}
			}

			this.decryptAndCopy(inputStream, outputStream);
		}

		try {
			inputStream.close();
			outputStream.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}

	}

	/**
	 * 
	 * @param sourceFilePath
	 * @param destinationFilePath
	 * @param password
	 */
	public void processFilePaths(String sourceFilePath, String destinationFilePath, final String password, boolean encrypting) throws IOException, VelroniaException {

		File inputFile = new File(sourceFilePath);
		if (inputFile.exists() == false) {
			System.err.println(StringDecoder.decode("") + sourceFilePath + StringDecoder.decode(""));
		} else {
			File outputFile = new File(destinationFilePath);
			this.processFile(inputFile, outputFile, password, encrypting);
		}
	}

	/**
	 * Encrypts or decrypts the files of a directory in place and reports each result to the listener
	 * 
	 * @param listener
	 *            Optional, receives the result code of every file
	 * @param directory
	 * @param encrypt
	 * @param password
	 * @param recursive
	 *            if true sub directories are processed too
	 */
	public void processDirectory(FileResultListener listener, File directory, boolean encrypt, String password, boolean recursive) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (int index = 0; index < files.length; index++) {
			if (files[index].isDirectory()) {
				if (recursive) {
					this.processDirectory(listener, files[index], encrypt, password, recursive);
				}
			} else {
				File file = files[index];
				int status = this.getFileStatus(file, password);
				int result;
				if (encrypt && status == 0 || !encrypt && status == 1) {
					result = this.convertFileInPlace(file, password, encrypt);
				} else if (status == 2) {
					result = -6;
				} else {
					result = -5;
				}
				if (listener != null) {
					listener.onFileProcessed(file, result);
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * 
	 * @param file
	 * @param password
	 * @return
	 */
	public int encryptFile(File file, String password) {
		return this.convertFileInPlace(file, password, true);
	}

	/**
	 * 
	 * @param file
	 * @param password
	 * @return
	 */
	public int decryptFile(File file, String password) {
		return this.convertFileInPlace(file, password, false);
	}

	/**
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @param password
	 * @return 1 if success; -3 or -4 otherwise
	 */
	public int decryptFileTo(File sourceFile, File destFile, String password) {
		return this.convertFile(sourceFile, destFile, password, false);
	}

	/**
	 * Reports the progress
	 */
	private void reportProgress() {
		if (this.totalSize == 0) {
			LoggingFW.log(10000, "", StringDecoder.decode(""));
		}

		else {
			double progress = this.bytesProcessed * 100 / this.totalSize;
			LoggingFW.log(10000, "", StringDecoder.decode("") + progress);

			if (this.progressListener != null) {
				this.progressListener.onProgress(0, (int) progress);
			}
		}

	}

	// ---------------------------------------------------------------------------------------

	/**
	 * 1 op successful, -2 if the file couldn't be replaced, -3 on an error, -4 if the password doesn't match
	 * 
	 * @param sourceFile
	 * @param encrypt
	 * @return
	 */
	private int convertFileInPlace(File sourceFile, final String password, boolean encrypt) {
		File targetFile = TempFileManager.getInstance().newTempFileDefault();

		String errorCode = encrypt ? StringDecoder.decode("") : StringDecoder.decode("");

		try {
			this.processFile(sourceFile, targetFile, password, encrypt);
			long lastModified = sourceFile.lastModified();
			if (sourceFile.delete()) {
				if (FileInfoPrinter.createFileOperations().moveFile(targetFile, sourceFile)) {
					sourceFile.setLastModified(lastModified);
					LoggingFW.log(10000, "", StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile);
				} else {
					LoggingFW.log(10000, "", StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile);
					return -2;
				}

			} else {
				LoggingFW.log(10000, "", StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile);
				return -2;
			}
		} catch (IOException e) {
			String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			LoggingFW.log(40000, this, message);
			LoggingFW.log(10000, "", message);
			return -3;
		} catch (VelroniaException e) {
			if (e.getErrorCode() == 2) {
				String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				LoggingFW.log(40000, this, message);
				LoggingFW.log(10000, "", message);
				return -4;
			} else {
				String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				LoggingFW.log(40000, this, message);
				LoggingFW.log(10000, "", message);
				return -3;
			}
		} catch (Throwable t) {
			String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + t.getMessage();
			LoggingFW.log(40000, this, message);
			LoggingFW.log(10000, "", message);
			return -3;
		}

		return 1;
	}

	/**
	 * 
	 * @param sourceFile
	 * @param destFile
	 * @param password
	 * @param encrypting
	 * @return -3, -4 or 1
	 */
	private int convertFile(File sourceFile, File destFile, String password, boolean encrypting) {

		String errorCode = encrypting ? StringDecoder.decode("") : StringDecoder.decode("");

		try {
			this.processFile(sourceFile, destFile, password, encrypting);
		} catch (IOException e) {
			String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			LoggingFW.log(40000, this, message);
			LoggingFW.log(10000, "", message);
			return -3;
		} catch (VelroniaException e) {
			if (e.getErrorCode() == 2) {
				String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				LoggingFW.log(40000, this, message);
				LoggingFW.log(10000, "", message);
				return -4;
			} else {
				String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + sourceFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				LoggingFW.log(40000, this, message);
				LoggingFW.log(10000, "", message);
				return -3;
			}
		} catch (Throwable t) {
			String message = StringDecoder.decode("") + errorCode + StringDecoder.decode("") + t.getMessage();
			LoggingFW.log(40000, this, message);
			LoggingFW.log(10000, "", message);
			return -3;
		}

		return 1;
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Copy input data to output though an encryption stream
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @return
	 * @throws IOException
	 */
	private long encryptAndCopy(InputStream inputStream, OutputStream outputStream) throws IOException {
		long writtenBytes = 0;
		outputStream = new CipherOutputStream(outputStream, this.encryptCipher);
		int r;
		long c = 0;
		while ((r = inputStream.read(this.buffer)) >= 0) {
			writtenBytes += r;
			outputStream.write(this.buffer, 0, r);
			this.bytesProcessed += r;
			c++;
			if (c % PROGRESS_INTERVAL == 0) {
				this.reportProgress();
			}
		}
		outputStream.close();
		return writtenBytes;
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * Copy input to output by decoding with the decryptCipher
	 * 
	 * @param inputStream
	 * @param outputStream
	 */
	private void decryptAndCopy(InputStream inputStream, OutputStream outputStream) {
		try {
			inputStream = new CipherInputStream(inputStream, this.decryptCipher);
			int r;
			long c = 0;
			while ((r = inputStream.read(this.buffer)) >= 0) {
				outputStream.write(this.buffer, 0, r);
				this.bytesProcessed += r;
				c++;
				if (c % PROGRESS_INTERVAL == 0) {
					this.reportProgress();
				}
			}
			outputStream.close();
		} catch (IOException e) {
		}
	}

	// ---------------------------------------------------------------------------------------
	// Encryption Ciphers
	// ---------------------------------------------------------------------------------------

	/**
	 * Creates the encryption and decryption ciphers from a key. On failure the error message is kept in errorMessage.
	 * 
	 * @param key
	 */
	private void initCiphers(SecretKey key) {
		try {

			AlgorithmParameterSpec paramSpec = null;
			if (this.useAes256) {
				byte[] iv = new byte[128 / 8];
				paramSpec = new IvParameterSpec(iv);
				this.encryptCipher = Cipher.getInstance(StringDecoder.decode(""));
				this.decryptCipher = Cipher.getInstance(StringDecoder.decode(""));
				this.encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
				this.decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
			} else {
				this.encryptCipher = Cipher.getInstance(ALGORITHM);
				this.decryptCipher = Cipher.getInstance(ALGORITHM);
				this.encryptCipher.init(Cipher.ENCRYPT_MODE, key);
				this.decryptCipher.init(Cipher.DECRYPT_MODE, key);
			}

			if (LoggingFW.isDebugEnabled(this) == false) {
				return;
			}

			byte[] iv = this.encryptCipher.getIV();
			LoggingFW.log(10000, "", StringDecoder.decode("") + this.encryptCipher.getAlgorithm() + StringDecoder.decode(""));
			LoggingFW.log(10000, "", StringDecoder.decode("") + this.encryptCipher.getBlockSize());
			if (iv != null) {
				FileUtils.logBytes(StringDecoder.decode(""), iv);
			} else {
				LoggingFW.log(10000, "", StringDecoder.decode(""));
			}
			return;
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			this.errorMessage = e.getMessage();
		}
	}

	/**
	 * 
	 * @param stream
	 * @param key
	 * @return
	 */
	public InputStream decryptStream(InputStream stream, String key) {
		SecretKey sKey = null;
		if (this.useAes256) {
			sKey = this.deriveKey(key);
		} else {
			sKey = this.deriveSimpleKey(key);
		}
		this.initCiphers(sKey);
		return new CipherInputStream(stream, this.decryptCipher);
	}

	/**
	 * 
	 * @param stream
	 * @param key
	 * @return
	 */
	public InputStream encryptStream(InputStream stream, String key) {
		SecretKey sKey = null;
		if (this.useAes256) {
			sKey = this.deriveKey(key);
		} else {
			sKey = this.deriveSimpleKey(key);
		}
		this.initCiphers(sKey);
		return new CipherInputStream(stream, this.encryptCipher);
	}

	/**
	 * 
	 * @param stream
	 * @param key
	 * @return
	 */
	public OutputStream encryptOutputStream(OutputStream stream, String key) {
		SecretKey sKey = null;
		if (this.useAes256) {
			sKey = this.deriveKey(key);
		} else {
			sKey = this.deriveSimpleKey(key);
		}
		this.initCiphers(sKey);
		return new CipherOutputStream(stream, this.encryptCipher);
	}

	/**
	 * 
	 * @param stream
	 * @param key
	 * @return
	 */
	public OutputStream decryptOutputStream(OutputStream stream, String key) {
		SecretKey sKey = null;
		if (this.useAes256) {
			sKey = this.deriveKey(key);
		} else {
			sKey = this.deriveSimpleKey(key);
		}
		this.initCiphers(sKey);
		return new CipherOutputStream(stream, this.decryptCipher);
	}

	/**
	 * Decrypts a copy of the given file and returns its content as a string
	 * 
	 * @param inputFile
	 * @param password
	 */
	public String decryptFileToString(File inputFile, String password) throws VelroniaException {
		File tempFile = TempFileManager.getInstance().newTempFileDefault();
		if (FileInfoPrinter.createFileOperations().copyFile(inputFile, tempFile) == false) {
			throw new VelroniaException(StringDecoder.decode(""));
		}

		int status = this.decryptFile(tempFile, password);
		String inputString = null;
		if (status == 1) {
			try {
				inputString = FileUtils.readFileAsString(tempFile);
			} catch (IOException e) {
				throw new VelroniaException(StringDecoder.decode("") + e.getMessage());
			}
		} else {
			tempFile.delete();
			throw new VelroniaException(StringDecoder.decode("") + status);
		}
		tempFile.delete();
		return inputString;
	}

	/**
	 * 
	 * @param text
	 * @return
	 */
	public String encryptToHex(String text) {
		try {
			byte[] textBytes = text.getBytes("");
			byte[] encryptedBytes = this.encryptCipher.doFinal(textBytes);
			return new String(ByteCodec.encode(encryptedBytes));
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return null;

	}

	/**
	 * 
	 * @param text
	 * @return
	 */
	public String decryptFromHex(String text) {
		String string = null;
		try {
			byte[] textBytes = ByteCodec.decode(text.toCharArray());
			byte[] decryptedBytes = this.decryptCipher.doFinal(textBytes);
			string = new String(decryptedBytes, "");
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return string;
	}

	public static void main(String args[]) {

		if (args.length < 2) {
			FileEncryptor.printUsage();
			return;
		}

		String sourceFilePath = null, destFilePath = null;
		String keyPath = null;

		String passwordString = null;
		boolean encrypting = true;

		boolean printHeader = false;
		boolean keyGen = false;

		// Encrypt a string
		boolean encryptPassword = false;
		boolean decryptPassword = false;

		int c;
		int keySize = 16;
		for (c = 0; c < args.length; c++) {
			String argument = args[c];

			if (argument.startsWith("")) {

				if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					sourceFilePath = args[c + 1];
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					argument = args[c + 1];
					if (argument.equals(StringDecoder.decode(""))) {
						encrypting = true;
					} else if (argument.equals(StringDecoder.decode(""))) {
						encrypting = false;
					} else {
						System.err.println(StringDecoder.decode(""));
						return;
					}
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					keyPath = args[c + 1];
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					passwordString = args[c + 1];
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					sourceFilePath = args[c + 1];
					printHeader = true;
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					passwordString = args[c + 1];
					encryptPassword = true;
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					passwordString = args[c + 1];
					decryptPassword = true;
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					destFilePath = args[c + 1];
					c++;
				} else if (argument.equals(StringDecoder.decode("")) && c + 1 < args.length) {
					keySize = FileUtils.parseIntOrDefault(args[c + 1], 16);
					c++;
				} else if (argument.equals(StringDecoder.decode(""))) {
					keyGen = true;
				} else {
					System.out.println(StringDecoder.decode("") + argument);
					return;
				}
			}
		}

		if (decryptPassword && passwordString != null && passwordString.length() > 0) {
			System.out.println(FileUtils.decryptString(passwordString, keySize));
			return;
		} else if (encryptPassword && passwordString != null && passwordString.length() > 0) {
			System.out.println(FileUtils.encryptString(passwordString, keySize));
			return;
		} else if (printHeader && sourceFilePath != null && sourceFilePath.length() > 0) {
			FileEncryptor fileEncryptor = new FileEncryptor();
			try {
				HeaderInfo headerInfo = fileEncryptor.readHeader(0,
						new BufferedInputStream(new FileInputStream(sourceFilePath)));
				if (headerInfo.valid) {
					System.out.println(StringDecoder.decode("") + headerInfo.keyHash);
					System.out.println(StringDecoder.decode("") + headerInfo.keyBits);
					System.out.println(StringDecoder.decode("") + headerInfo.originalSize);
					System.out.println(StringDecoder.decode("") + headerInfo.mode);
				}

				else {
					System.out.println(StringDecoder.decode(""));
				}
				return;
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return;
			}
		} else if (keyGen && keyPath != null && keyPath.length() > 0) {
			if (FileEncryptor.writeRandomKey(new File(keyPath))) {
				System.out.println(StringDecoder.decode("") + keyPath);
				return;
			} else {
				System.err.println(StringDecoder.decode(""));
			}
			return;
		}

		// If key is going to be read from a file
		if (passwordString == null && keyPath != null) {
			try {
				passwordString = FileUtils.readFileAsString(keyPath);
			} catch (IOException e1) {
				System.err.println(e1.getMessage());
				return;
			}
		}

		try {

			File tempFile = null;
			if (destFilePath == null || destFilePath.isEmpty()) {
				tempFile = TempFileManager.getInstance().newTempFileDefault();
				destFilePath = tempFile.getAbsolutePath();
			}

			new FileEncryptor().processFilePaths(sourceFilePath, destFilePath, passwordString, encrypting);

			if (tempFile != null) {
				if (tempFile.exists()) {
					String fileContent = FileUtils.readFileAsString(tempFile);
					System.out.println();
					System.out.println(fileContent);
					System.out.println();
				}
			}

			System.out.println(StringDecoder.decode(""));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VelroniaException e) {
			if (e.getErrorCode() == 0) {
				System.err.println(sourceFilePath + StringDecoder.decode(""));
			} else if (e.getErrorCode() == 1) {
				System.err.println(StringDecoder.decode(""));
			} else {
				System.err.println(e.getMessage());
			}

		}

	}

	private static void printUsage() {
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));
		System.out.println();
		System.out.println(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode(""));

	}

}
