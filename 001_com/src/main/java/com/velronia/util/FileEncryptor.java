/*
 * Encrypts and decrypts files, streams and strings with AES, and keeps one instance's ciphers,
 * mode flag, progress counters and last parsed header in fields. File work runs through
 * transformFile. It derives a key (PBKDF2 in 256-bit mode, padded text otherwise) and builds both
 * ciphers with initCiphers. It then writes or reads a plain header of algorithm name, password
 * hash code, key size, original length and version, and streams the body through a cipher stream.
 * runFileOperation wraps transformFile and maps exceptions to integer codes; for in-place work it
 * swaps a temp file over the source, and processDirectory and the convenience methods build on it.
 * The static string helpers take a key per call and use Base64, and main is a command-line front
 * end over the same methods.
 */
package com.velronia.util;

import com.velronia.core.error.ProcessingException;
import com.velronia.x.cache.FileConsumer;
import com.velronia.x.cache.StatusListener;
import com.velronia.file.util.FileInfoReporter;
import com.velronia.logging.Logger2;
import com.velronia.core.util.zip.ZipStreamFactory;

import unnamed.StringDecoder;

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

/**
 * Ciphers, counters, copy buffer and mode flag are instance state reused by every call, so one
 * instance should run one transfer at a time.
 */
public class FileEncryptor {     
	
	/**
	 * Counts buffer reads, not bytes: with reads of up to 4096 bytes, at most 300 × 4096 =
	 * 1,228,800 bytes pass between two progress reports.
	 */
	private static final long PROGRESS_INTERVAL = 300L;
	private static final String EMPTY_PREFIX = "";
	private static final String ALGORITHM = "AES";
	/**
	 * Reset by transformFile and advanced by both copy loops; reportProgress turns it into a
	 * percentage of totalBytes.
	 */
	private long processedBytes = 0;	
	/**
	 * Holds the message of the last exception caught in initCiphers; transformFile throws it as a
	 * ProcessingException right after each initialization.
	 */
	private String errorMessage = null;
	/**
	 * Set by every readHeader call, including failed ones, and shown by getHeaderInfo.
	 */
	private HeaderInfo header;
	private static final String CIPHER_ALGORITHM = "AES"; 
	private StatusListener progressListener = null;
	private static final String EMPTY_SUFFIX = "";
	/**
	 * Used by deriveKeyPbkdf2; encryption and decryption must use the same salt or the derived
	 * 256-bit keys differ.
	 */
	byte[] salt = new byte[]{};
	/**
	 * Both cipher fields stay null until a stream getter or transformFile has called initCiphers.
	 */
	private Cipher decryptCipher;
	private Cipher encryptCipher;
	/**
	 * Appended by encryptString, then required and stripped by decryptString.
	 */
	public static String ENCRYPTED_SUFFIX = "";
	/**
	 * Length of the source file for the current transfer; zero makes reportProgress log and skip
	 * the percentage.
	 */
	private long totalBytes = 0;
	/**
	 * Selects PBKDF2 plus the IV cipher in initCiphers. transformFile may flip it to match a
	 * file's header, and the new value stays for later calls.
	 */
	private boolean useAes256 = false;
	int version = 19; 

	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * getEncryptingInputStream
	 * 
	 * @param src
	 * @param key
	 * @return
	 */
	public InputStream getEncryptingInputStream(InputStream src, String key) 
	{
        // Derives the key for the current mode and rebuilds both ciphers; an initCiphers failure
        // is only recorded in errorMessage, not thrown here. Reading the returned stream yields
        // cipher text of src.
        SecretKey aesKey = useAes256? deriveKeyPbkdf2(key) : deriveKeyFromText(key);
        initCiphers(aesKey);
		
		CipherInputStream cipherInputStream = new CipherInputStream(src, encryptCipher);
		return cipherInputStream;
	}	
	
	/**
	 * getEncryptingOutputStream
	 * 
	 * @param src
	 * @param key
	 * @return
	 */
	public OutputStream getEncryptingOutputStream(OutputStream src, String key) 
	{
        // Bytes written to the returned stream are encrypted on their way to src; closing it emits
        // the final padded block.
        SecretKey aesKey = useAes256? deriveKeyPbkdf2(key) : deriveKeyFromText(key);
        initCiphers(aesKey);

		CipherOutputStream cipherOutputStream = new CipherOutputStream(src, encryptCipher);
		return cipherOutputStream;
	}

	/**
	 * getDecryptingInputStream
	 * 
	 * @param src
	 * @param key
	 * @return
	 */
	public InputStream getDecryptingInputStream(InputStream src, String key) 
	{
        // The wrapped stream must be positioned at cipher text, so a file header has to be
        // consumed first, as transformFile does with readHeader.
        SecretKey aesKey = useAes256? deriveKeyPbkdf2(key) : deriveKeyFromText(key);
        initCiphers(aesKey);
        
		CipherInputStream cipherInputStream = new CipherInputStream(src, decryptCipher);

		return cipherInputStream;
	}


	/**
	 * getDecryptingOutputStream
	 * 
	 * @param src
	 * @param key
	 * @return
	 */
	public OutputStream getDecryptingOutputStream(OutputStream src, String key) 
	{
        // Cipher text written to the returned stream reaches src as plain bytes.
        SecretKey aesKey = useAes256? deriveKeyPbkdf2(key) : deriveKeyFromText(key);
        initCiphers(aesKey);

		CipherOutputStream cipherOutputStream = new CipherOutputStream(src, decryptCipher);
		
		return cipherOutputStream;
	}
	
	/**
	 * Convenience method
	 * 
	 * @param file
	 * @param key
	 * @return
	 */
	public int encryptFile(File file, String key) {
		// Returns the runFileOperation codes: 1 success, -2 source not replaced, -3 other failure,
		// -4 password mismatch.
		return runFileOperation(file, key, true);
	}
	
	/**
	 * Convenience method 
	 * 
	 * Decrypts file in place. That is the source file itself is overwritten with the rewritten file
	 * 
	 * @param file
	 * @param key
	 * @return 1 if successful.  
	 */
	public int decryptFileInPlace(File file, String key) {
		// Same temp-file swap as encryptFile, in decrypt mode.
		return runFileOperation(file, key, false);
	}
	
	/**
	 *  Decrypts file at source and writes the contents to the supplied destination file. 
	 * 
	 * @param src
	 * @param dest
	 * @param key
	 * @return 
	 */
	public int decryptFile(File src, File dest, String key) {
		// Writes dest directly and leaves src in place, so only 1, -3 or -4 come back.
		return runFileOperation(src, dest, key, false); 
	}
	
	/**
	 * decryptFileToString
	 * 
	 * Decrypts a copy of the file and returns its text. The original file is left untouched.
	 * 
	 * @param file
	 * @param key
	 * @return decrypted text
	 * @throws ProcessingException
	 */
	public String decryptFileToString(File file, String key) throws ProcessingException 
	{
		// Works on a temp copy so the in-place decryption never touches the caller's file.
		File tempFile = TempFileManager.getInstance().createDefaultTempFile();
		if(!FileInfoReporter.createOperations().copyTo(file, tempFile)) {
			throw new ProcessingException(StringDecoder.decode(""));
		}
		// 1 is the only success code; any other code deletes the temp copy and ends in the
		// exception that carries the code.
		int result = decryptFileInPlace(tempFile, key);
		if(result == 1) {
			try {
				String text = FileUtils.readFileText(tempFile);
				// The temp file now holds the decrypted text and is removed before returning.
				tempFile.delete();
				return text;
			} catch (IOException e) {
				throw new ProcessingException(StringDecoder.decode("") + e.getMessage());
			}
		}
		tempFile.delete();
		throw new ProcessingException(StringDecoder.decode("") + result);
	}
	
	/**
	 * processDirectory
	 * 
	 * Encrypts or decrypts every file in the directory whose state allows it and reports the result of each file.
	 * 
	 * @param consumer - optional receiver of the result code per file
	 * @param directory
	 * @param isEncrypt
	 * @param password
	 * @param recursive - descend into sub directories
	 */
	public void processDirectory(FileConsumer consumer, File directory, boolean isEncrypt, String password, boolean recursive) 
	{
		// listFiles gives null when the path is not a readable directory; then nothing is
		// processed or reported.
		File[] files = directory.listFiles();
		if(files == null) {
			return;
		}
		for(int i = 0; i < files.length; i++) {
			if(files[i].isDirectory()) {
				if(recursive) {
					processDirectory(consumer, files[i], isEncrypt, password, recursive);
				}
			}
			else {
				File file = files[i];
				// The status decides the action. Example: encrypting a file with status 1 (already
				// encrypted) gives -5. A file with status 2 (wrong password) gives -6 in either
				// mode and is left untouched. A missing or unreadable file (-1) gives -5.
				int status = getEncryptionStatus(file, password);
				int result;
				if(isEncrypt && status == 0 || !isEncrypt && status == 1) {
					result = runFileOperation(file, password, isEncrypt);
				}
				else if(status == 2) {
					result = -6;
				}
				else {
					result = -5;
				}
				// The consumer is optional; each plain file found produces exactly one report.
				if(consumer != null) {
					consumer.reportResult(file, result);
				}
			}
		}
	}
	
	/**
	 * encryptString
	 * 
	 * @param plainText  - plain text string  
	 * @return an encrypted string if encryption was successful. 
	 * @throws ProcessingException 
	 */
	public static String encryptString(String plainText) throws ProcessingException 
	{
		// Null in gives null out, with no suffix.
		if(plainText == null) {
			return null;
		}
		
		// Prepare - convert to base 64, then encrypt using default key  
		String base64encoded = new String(Base64Files.encode(plainText.getBytes(StandardCharsets.UTF_8)));
		String cipherText = encryptWithKey(base64encoded, "");

		return cipherText + ENCRYPTED_SUFFIX;
	}
	
	/**
	 * decryptString
	 * 
	 * @param encryptedString  
	 * @return
	 * @throws ProcessingException 
	 */
	public static String decryptString(String encryptedString) throws ProcessingException 
	{
		if(encryptedString == null) {
			return null;
		}
		// A missing suffix fails with code 5006 before any decryption is tried.
		if(!encryptedString.endsWith(ENCRYPTED_SUFFIX)) 
		{
			throw new ProcessingException(StringDecoder.decode(""), 5006);
		}
					
		// Removes exactly the suffix length from the end, leaving the Base64 cipher text produced
		// by encryptWithKey.
		String encryptedText = encryptedString.substring(0, encryptedString.length() - ENCRYPTED_SUFFIX.length());
		String base64decoded = decryptWithKey(encryptedText, "");
		
		return new String(Base64Files.decode(base64decoded.toCharArray()), StandardCharsets.UTF_8);
	}
	
	/**
	 * encryptForUrl
	 * 
	 * @param plainText 
	 * @return encrypted text that is URL Encoded, or an empty string on failure 
	 */
	public static String encryptForUrl(String plainText) {
		// The two checked failures are logged and end in the empty-string return below instead of
		// an exception.
		try {
			String encryptedText = encryptString(plainText);
			
			return URLEncoder.encode(encryptedText, "");
		} catch (UnsupportedEncodingException e) {
			Logger2.log(40000, "", StringDecoder.decode("") + e.getMessage());
		} catch (ProcessingException e) {
			Logger2.log(40000, "", StringDecoder.decode("") + e.getMessage());
		}
		return "";
	}
	
	/**
	 * encryptText
	 * 
	 * @param plainText 
	 * @return Base64 encoded cipher text, or null on failure  
	 */
	public String encryptText(String plainText) {
		
		// Needs encryptCipher from an earlier initCiphers call. The whole text goes through one
		// doFinal, and the padded cipher bytes are Base64-encoded; any cipher or encoding error
		// gives null.
		try {
            byte[] bytes = plainText.getBytes("");
            byte[] encryptedData = encryptCipher.doFinal(bytes);
            
            return new String(Base64Files.encode(encryptedData));
        } catch (BadPaddingException exception) {
        	return null;
        } catch (IllegalBlockSizeException exception) {
        	return null;
        } catch (UnsupportedEncodingException exception) {
        	return null;
        }

	}
	
	/*
	 * decryptText
	 */
	public String decryptText(String encryptedText) {

        // Reverses encryptText: Base64-decode, then one doFinal with decryptCipher; a key that
        // does not match normally ends in BadPaddingException and a null return.
        byte[] encrypted = Base64Files.decode(encryptedText.toCharArray());
        try {
	        byte[] bytes = decryptCipher.doFinal(encrypted);
	        return new String(bytes, "");
        } catch (BadPaddingException exception) {
        	return null;
        } catch (IllegalBlockSizeException exception) {
        	return null;
        } catch (UnsupportedEncodingException exception) {
        	return null;
        }
	}

	/**
	 * processFilePaths
	 * 
	 * Encrypts or decrypts the source file and writes it to the destination. 
	 * 
	 * @param srcPath
	 * @param destPath
	 * @param key
	 * @param isEncrypting
	 * @throws IOException
	 * @throws ProcessingException
	 */
	public void processFilePaths(String srcPath, String destPath, String key, boolean isEncrypting) 
	throws IOException, ProcessingException 
	{
		File src = new File(srcPath);
		// A missing source only prints to stderr and returns, so callers get no exception for it.
		if(!src.exists()) {
			System.err.println(StringDecoder.decode("") + srcPath + StringDecoder.decode(""));
			return;
		}
		File dest = new File(destPath);
		transformFile(src, dest, key, isEncrypting);
	}
	
	/**
	* transformFile
	* 
	* Encrypts or decrypts srcFile and writes the result to destFile.
	* 
	* @param srcFile
	* @param destFile
	* @param key
	* @param isEncrypting
	* @throws IOException
	* @throws ProcessingException
	*/
	public void transformFile(File srcFile, File destFile, String key, boolean isEncrypting) 
	throws IOException, ProcessingException 
	{
		// Prepare
        SecretKey aesKey = useAes256? deriveKeyPbkdf2(key) : deriveKeyFromText(key);
        // The key is first derived for the current mode; decryption may derive it again below once
        // the header reveals the file's key size.
        initCiphers(aesKey);
        // initCiphers does not throw, so its failure surfaces only through this check.
        if(errorMessage != null) {
        	throw new ProcessingException(errorMessage);
        }

        // Both files are opened before the header work; the failure paths below close them
        // explicitly before throwing.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(srcFile));
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destFile));
		
		// Resets the counters so reportProgress percentages refer to this file only.
		totalBytes = srcFile.length();
		processedBytes = 0;
		
		if(isEncrypting) 
		{
			Logger2.log(10000, "", StringDecoder.decode("") + srcFile.getName());
			
			// Header order is what readHeader reads back: modified-UTF algorithm name, int
			// password hash, int key bits (256 or 128), long original length, int version (2 or
			// 1). DataOutputStream writes straight through to out, so the header stays plain ahead
			// of the cipher text copyEncrypted appends.
			DataOutputStream dataOut = new DataOutputStream(out);
			dataOut.writeUTF(ALGORITHM);
			dataOut.writeInt(key.hashCode()); // Password hashcode
			dataOut.writeInt(useAes256? 256 : 128); 
			
			dataOut.writeLong(srcFile.length());
			dataOut.writeInt(useAes256? 2 : 1);

			// A byte count that differs from the length measured at the start means the source
			// changed or was cut short while it was read.
			long totalBytesCopied = copyEncrypted(in, out);
			if(totalBytesCopied != srcFile.length()) {
				throw new ProcessingException(StringDecoder.decode("") + srcFile.getAbsolutePath() + StringDecoder.decode("") + totalBytesCopied);
			}
		}
		else 
		{
			Logger2.log(10000, "", StringDecoder.decode("") + srcFile.getName());
			
			// readHeader consumes only the header bytes from in, leaving the stream at the first
			// cipher text byte for copyDecrypted.
			HeaderInfo info = readHeader(key.hashCode(), in);
			
			if(!info.isAes) {
				in.close();
				out.close();
				// Code 1 marks a file without the header; main prints its own message for this
				// code.
				throw new ProcessingException(StringDecoder.decode(""), 1);
			}
			if(!info.passwordMatches) {
				in.close();
				out.close();
				// Code 2 is the mismatch that runFileOperation turns into -4.
				throw new ProcessingException(StringDecoder.decode("") + key.hashCode() + StringDecoder.decode("") + info.passwordHash, 2);
			}
			
			// The file's key size overrides the instance setting. Example: an instance created
			// with false meets a header saying 256, so it switches to PBKDF2 and the IV cipher,
			// and useAes256 stays true afterwards.
			if(info.keyBits == 256 && !useAes256) 
			{
				useAes256 = true;
		        aesKey = deriveKeyPbkdf2(key);
		        initCiphers(aesKey);
		        if(errorMessage != null) {
		        	in.close();
					out.close();
		        	throw new ProcessingException(errorMessage);
		        }
			}
			else if(info.keyBits == 128 && useAes256) 
			{
				useAes256 = false;
		        aesKey = deriveKeyFromText(key);
		        initCiphers(aesKey);
		        if(errorMessage != null) {
		        	in.close();
					out.close();
		        	throw new ProcessingException(errorMessage);
		        }
			}
			
			copyDecrypted(in, out);
		}
		
		// Close errors at this point are only logged.
		try {
			in.close();
			out.close();
		} catch (IOException e) {
			Logger2.logError(40000, this, e.getMessage(), e);
		}
	}
	
	/**
	 * checkFilePassword
	 * 
	 * Checks password against the file encryption properties 
	 * 
	 * @param encryptedFile
	 * @param password
	 * @return possible values  
	 * 		 1 = Password matches,
	 * 		-1 = Password does not match
	 * 		-2 = File does not exist
	 * 		-3 = Not an encrypted file
	 * 		-100 = Error reading the file
	 */
	public int checkFilePassword(File encryptedFile, int password) 
	{
		try {
			if (encryptedFile == null || !encryptedFile.exists()) {
				return -2;
			}
			InputStream in = new BufferedInputStream(new FileInputStream(encryptedFile));
			// password is a hash code compared with the stored int, not text; callers pass
			// String.hashCode() of the password.
			HeaderInfo info = readHeader(password, in);
			in.close();
			if (!info.isAes) {
				return -3;
			}
			if (!info.passwordMatches) {
				return -1;
			}
			return 1;
		} catch (Throwable e) {
			Logger2.log(40000, this, StringDecoder.decode("") + encryptedFile + StringDecoder.decode("") + e.getMessage());
			return -100;
		}
	}

	/**
	 * getOriginalLength
	 * 
	 * @param encryptedFile
	 * @param password
	 * @return
	 */
	public long getOriginalLength(File encryptedFile, int password) 
	{
		// Missing file gives -1 before opening; -4 can only come from opening or closing, because
		// readHeader handles its own read errors.
		if(!encryptedFile.exists()) {
			return -1;
		}
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(encryptedFile));
			HeaderInfo info = readHeader(password, in);
			in.close();
			if(!info.isAes) {
				return -2;
			}
			if(!info.passwordMatches) {
				return -3;
			}
			// The length stored at encryption time, i.e. the plain size, not the size on disk.
			return info.originalLength;
		} catch (IOException e) {
			Logger2.logError(40000, this, e.getMessage(), e);
			return -4;
		}
	}

	/**  
	 * getHeaderInfo
	 * 
	 * @return encryption header and file status.
	 */
	public String getHeaderInfo() {
		// header stays null until some method has called readHeader.
		if(header == null) {
			return StringDecoder.decode("");
		}
		return header.describe();
	}
	
	/**
	 * getFileStatus
	 * 
	 * Returns status of encryption on the file 
	 * 
	 * @param file
	 * @return status code indicating possible values  
	 * 		0 = File is not encrypted
	 * 		1 = File is encrypted
	 * 		-1 = File does not exist
	 */
	public int getFileStatus(File file) {
		
		// Passing null means only the header marker decides; no password comparison is made.
		return getEncryptionStatus(file, null);
	}
	
	/**
	 * getEncryptionStatus
	 * 
	 * Returns status of encryption on the file 
	 * 
	 * @param file
	 * @param password - optional. pass in null to get just the status of the file. When password is null the response 
	 * 					 in not entirely accurate. Use the checkFilePassword function to get more accuracy when file is encrypted.  
	 * @return status code indicating possible values  
	 * 		0 = File is not encrypted
	 * 		1 = File is encrypted and password supplied matches stored password hashcode
	 * 		2 = File is encrypted and password supplied does not match the stored password hashcode
	 * 		-1 = File does not exist
	 *
	 */
	public int getEncryptionStatus(File file, String password) 
	{
		if(!file.exists()) {
			return -1;
		}
		try {
			// With no password the hash is 0 and the match flag is ignored: any file whose header
			// parses reports 1, any other reports 0.
			int hashcode = password==null? 0 : password.hashCode();
			InputStream in = new BufferedInputStream(new FileInputStream(file));
			HeaderInfo info = readHeader(hashcode, in);
			in.close();
			if(password == null) {
				if(!info.isAes) {
					return 0;
				}
				return 1;
			}
			if(info.isAes) {
				if(info.passwordMatches) {
					return 1;
				}
				return 2;
			}
			return 0;
		} catch (IOException e) {
			Logger2.logError(40000, this, e.getMessage(), e);
			// Open or close failures map to -1, the same code as a missing file.
			return -1;
		}
	}
	
	/**
	 * main
	 *  
	 * @param args
	 */
	public static void main(String[] args) 
	{
		// Fewer than two arguments only prints usage.
		if(args.length < 2) 
		{
			printUsage();
			return;
		}
		
		String inputPath = null;
		String destinationPath = null;
		String keyPath = null;
		String password = null;
		int index = 0;
		boolean isEncryptMode = true;
		boolean isKey = false;
		boolean isInfo = false;
		boolean isDecode = false;
		boolean isFormat = false; 
		int base = 16;
		
		// Options that carry a value read the next argument by advancing index, so the index++ at
		// the loop end moves on to the following option.
		while(index < args.length) {
			String arg = args[index];
			if(arg.startsWith("")) {
				if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					inputPath = args[++index];
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					arg = args[++index];
					if(arg.equals(StringDecoder.decode(""))) {
						isEncryptMode = true;
					}
					else if(arg.equals(StringDecoder.decode(""))) {
						isEncryptMode = false;
					}
					else {						
						System.err.println(StringDecoder.decode(""));
						return;
					}
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					keyPath = args[++index];
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					password = args[++index];
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					inputPath = args[++index];
					isInfo = true;
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					password = args[++index];
					isDecode = true;
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					password = args[++index];
					isFormat = true;
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					destinationPath = args[++index];
				}
				else if(arg.equals(StringDecoder.decode("")) && index + 1 < args.length) {
					arg = args[++index];
					// Falls back to 16 when the text cannot be parsed as a number, per the second
					// argument.
					base = FileUtils.parseNumber(arg,16);
				}
				else if(arg.equals(StringDecoder.decode(""))) {
					isKey = true;
				}
				else {						
					System.out.println(StringDecoder.decode("") + arg);
					return;
				}
			}
			index++;
		}
		
		// Only one action runs, checked in this order: radix format, radix decode, header info,
		// key file generation, then the file transform.
		if(isFormat && password != null && password.length() > 0) {
			System.out.println(FileUtils.formatRadix(password, base));
			return;
		}
		else if(isDecode && password != null && password.length() > 0) {
			System.out.println(FileUtils.decodeRadix(password, base));
			return;
		}
		else if(isInfo && inputPath != null && inputPath.length() > 0) {
			FileEncryptor e = new FileEncryptor();
			try {
				// Reads the header with hash 0, so it prints the stored values without checking a
				// password.
				HeaderInfo info = e.readHeader(0, new BufferedInputStream(new FileInputStream(inputPath)));
				if(info.isAes) {
					System.out.println(StringDecoder.decode("") + info.passwordHash);
					System.out.println(StringDecoder.decode("") + info.keyBits);
					System.out.println(StringDecoder.decode("") + info.originalLength);
					System.out.println(StringDecoder.decode("") + info.version);
				}
				else {
					System.out.println(StringDecoder.decode(""));
				}
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return;
		}
		else if(isKey && keyPath != null && keyPath.length() > 0) {
			if(writeKeyFile(new File(keyPath)) == true) {
				System.out.println(StringDecoder.decode("") + keyPath);
			}
			else {
				System.err.println(StringDecoder.decode(""));
			}
			return;
		}
		
		// With no password option, the text of the key file serves as the password.
		if(password == null && keyPath != null) {
			try {
				password = FileUtils.readTextFile(keyPath);
			} catch (IOException e) {
				System.err.println(e.getMessage());
				return;
			}
		}
		
		try {				
			// If a destination file has been specified, then use it. Otherwise a temp file will be used
			File tempFile = null;
			// Without a destination the result goes to a temp file whose text is printed
			// afterwards.
			if(destinationPath == null || destinationPath.isEmpty()) {
				tempFile = TempFileManager.getInstance().createDefaultTempFile();
				destinationPath = tempFile.getAbsolutePath();			
			}
			
			FileEncryptor encryptor = new FileEncryptor();
			encryptor.processFilePaths(inputPath, destinationPath, password, isEncryptMode);
				
			// If a temp file was created, show the output 
			if (tempFile != null && tempFile.exists()) 
			{
				String text = FileUtils.readFileText(tempFile);
				System.out.println();
				System.out.println(text);
				System.out.println();
			}
			
			System.out.println(StringDecoder.decode(""));
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ProcessingException e) {
			// Codes 0 and 1 get fixed messages; other codes print the exception message. Code 1
			// comes from transformFile for a file without a header.
			if(e.getCode() == 0) {
				System.err.println(inputPath + StringDecoder.decode(""));
				return; 
			}
			if(e.getCode() == 1) {
				System.err.println(StringDecoder.decode(""));
				return; 
			}
			System.err.println(e.getMessage());
		}

	}

	/**
	 * deriveKeyFromText
	 * 
	 * Left pads the text with '0' to 16 characters and uses its first 16 bytes as key.
	 * 
	 * @param keyText
	 * @return
	 */
	private SecretKey deriveKeyFromText(String keyText)
	{
		// Example: "abc" becomes thirteen '0' characters followed by "abc". "abcdefghijklmnopqrs"
		// keeps only "abcdefghijklmnop". Bytes use the platform default charset and only the first
		// 16 count, so multi-byte characters shorten the effective text. Null gives null.
		int size = 16;
		if(keyText == null) {
			return null;
		}
		if(keyText.length() < size) {
			keyText = FileUtils.padLeft(keyText, size, '0');
		}
		byte[] keyBytes = keyText.getBytes();
		byte[] keyData = new byte[16];
		for(int i=0; i< 16; i++) {
			keyData[i] = keyBytes[i];
		}
		SecretKeySpec aesKey = new SecretKeySpec(keyData, "AES");
		return  aesKey;
	}
	
    /**
     * deriveKeyPbkdf2
     * 
     * Derives a 256 bit key from the text using the salt and 65536 iterations.
     */
	private SecretKey deriveKeyPbkdf2(String keyText)
	{
        try {
			javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(StringDecoder.decode(""));
			// 65536 iterations producing 256 bits; the derived bytes are re-wrapped as an AES key
			// spec so Cipher accepts them. Failures are logged and give null.
			SecretKey tmp = factory.generateSecret(new javax.crypto.spec.PBEKeySpec(keyText.toCharArray(), salt, 65536, 256));
			SecretKey aesKey = new SecretKeySpec(tmp.getEncoded(), "AES");
			return aesKey;
		} catch (InvalidKeySpecException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Logger2.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		return null;
	}

	/**
	 * writeKeyFile
	 * 
	 * Creates a key file with a newly generated encoded key. 
	 * 
	 * @param keyFile
	 * @return
	 */
	public static boolean writeKeyFile(File keyFile) {
		try {
			// Generates a key of the provider's default size and writes its raw encoded bytes.
			// Returns false when AES is unavailable or the write fails.
			KeyGenerator key = KeyGenerator.getInstance(CIPHER_ALGORITHM);
			SecretKey secKey = key.generateKey();
			return FileUtils.writeFileBytes(keyFile, secKey.getEncoded());
		} catch (NoSuchAlgorithmException e1) {
			Logger2.log(40000, "", StringDecoder.decode(""));
		}
		return false;
	}
	
	/**
	 * readHeader
	 * 
	 * @param password
	 * @param in
	 * @return
	 */
	private HeaderInfo readHeader(int password, InputStream in) 
	{
		// Starts with isAes false, so every early return reports a file that is not encrypted.
		HeaderInfo info = new HeaderInfo();
		DataInputStream dataIn = new DataInputStream(in);
		try {
			// readUTF takes the first two bytes as a length; a file without the header either
			// fails the comparison or throws, and both end as isAes false.
			info.isAes = dataIn.readUTF().equals(ALGORITHM);
			if(!info.isAes) {
				return info;
			}
			info.passwordHash = dataIn.readInt();
			// Matching is by int hash code only; the text itself is never stored.
			info.passwordMatches = (password == info.passwordHash);
			info.keyBits = dataIn.readInt();
			info.originalLength = dataIn.readLong();
			info.version = dataIn.readInt();
			
			// Quality Check
			boolean isExpected = (info.keyBits == 256 && info.version == 2) || (info.keyBits == 128 && info.version == 1);
			
			if(isExpected == false) {
				Logger2.log(30000, this, StringDecoder.decode("") + info.keyBits + StringDecoder.decode("") + info.version);
			}
		} catch (IOException e) {
			info.isAes = false;
		}
		header = info;
		return info;
	}
	
	/**
	 * reportProgress
	 */
	private void reportProgress() 
	{
		if(totalBytes == 0) {
			Logger2.log(10000, "", StringDecoder.decode(""));
			return;
		}
		// Integer division happens before widening to double. Example: 1500 bytes of 4000 gives
		// 150000 / 4000 = 37, reported as 37.0, so progress moves in whole percents.
		double percentComplete = (processedBytes * 100) / totalBytes;
		
		Logger2.log(10000, "", StringDecoder.decode("") + percentComplete); 
		
		if(progressListener == null) {
			return;
		}
		// The listener is optional and receives 0 as its first argument with the percentage.
		progressListener.report(0, (int)percentComplete);
	}
	
	/**
	 * runFileOperation
	 * 
	 * Transforms the file through a temp file and moves the result over the source file, keeping its last modified date.
	 * 
	 * @param srcFile
	 * @param password
	 * @param isEncrypt
	 * @return
	 */
	private int runFileOperation(File srcFile, String password, boolean isEncrypt) 
	{
	    TempFileManager tfm = TempFileManager.getInstance();
		// Output goes to a temp file first, so the source is replaced only after transformFile has
		// completed.
		File destFile = tfm.createDefaultTempFile();
		String operation = isEncrypt? StringDecoder.decode("") : StringDecoder.decode("");
		try {
			transformFile(srcFile, destFile, password, isEncrypt);

			// The timestamp is taken before deletion and restored on the moved file. A failed
			// delete or move returns -2; after a failed move the source is already deleted and the
			// result remains in the temp file.
			long originalTimestamp = srcFile.lastModified();
			if(srcFile.delete() == true) 
			{
				if(FileInfoReporter.createOperations().moveTo(destFile, srcFile) == true) 
				{
					srcFile.setLastModified(originalTimestamp);
					Logger2.log(10000, "", StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile);
					return 1;
				}
				Logger2.log(10000, "", StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile);
				return -2;
			}
			Logger2.log(10000, "", StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile);
			return -2;
		} catch (IOException e) {
			String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			Logger2.log(40000, this, message);
			Logger2.log(10000, "", message);
			return -3;
		} catch(ProcessingException e) {
			// Code 2 (password mismatch) maps to -4. Other ProcessingExceptions, IOExceptions and
			// any other Throwable all map to -3.
			if(e.getCode() == 2) {
				String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				Logger2.log(40000, this, message);
				Logger2.log(10000, "", message);
				return -4;
			}
			String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			Logger2.log(40000, this, message);
			Logger2.log(10000, "", message);
			return -3;
		} catch(Throwable e) {
			String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + e.getMessage(); 
			Logger2.log(40000, this, message);
			Logger2.log(10000, "", message);
			return -3;
		}
	}
	
	/**
	 * runFileOperation
	 * 
	 * Runs an encryption/decryption operation that outputs results to provided destination file 
	 * 
	 * @param srcFile
	 * @param destFile
	 * @param password
	 * @param isEncrypt
	 * @return
	 */
	private int runFileOperation(File srcFile, File destFile, String password, boolean isEncrypt) 
	{
 		// Same exception-to-code mapping as the in-place version, but dest is written directly and
 		// no move takes place.
 		String operation = isEncrypt? StringDecoder.decode("") : StringDecoder.decode("");
		try {
			transformFile(srcFile, destFile, password, isEncrypt);
			return 1;
		} catch (IOException e) {
			String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			Logger2.log(40000, this, message);
			Logger2.log(10000, "", message);
			return -3;
		} catch(ProcessingException e) {
			if(e.getCode() == 2) {
				String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
				Logger2.log(40000, this, message);
				Logger2.log(10000, "", message);
				return -4;
			}
			String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + srcFile.getAbsolutePath() + StringDecoder.decode("") + e.getMessage();
			Logger2.log(40000, this, message);
			Logger2.log(10000, "", message);
			return -3;
		} catch(Throwable e) {
			String message = StringDecoder.decode("") + operation + StringDecoder.decode("") + e.getMessage(); 
			Logger2.log(40000, this, message);
			Logger2.log(10000, "", message);
			return -3;
		}
	}

	/**
	 * copyEncrypted
	 * 
	 * @param in
	 * @param out
	 * @return
	 * @throws IOException
	 */
	private long copyEncrypted(InputStream in, OutputStream out ) throws IOException 
	{
		long totalBytesCopied = 0;
		
    	// Closing the wrapper writes the final padded block and also closes out. The returned
    	// count is plain bytes read, for the length check in transformFile.
    	CipherOutputStream encryptingOut = new CipherOutputStream(out, encryptCipher);
        int b=0;
        long count = 0;
        // Reads into the instance buffer that copyDecrypted also uses.
        while((b = in.read(buffer)) >= 0) 
        {
        	totalBytesCopied += b;
        	encryptingOut.write(buffer, 0, b);
        	processedBytes += b;
        	
        	count++;
        	if(count % PROGRESS_INTERVAL == 0) {
        		reportProgress();
        	}
        }
        encryptingOut.close();
        return totalBytesCopied;
	}
	/**
	 * Initialized with each instance regardless of its position in the class, and shared by both
	 * copy loops.
	 */
	private byte[] buffer = new byte[BUFFER_SIZE];

	
	/**
	 * copyDecrypted
	 * 
	 * @param in
	 * @param out
	 */
	private void copyDecrypted(InputStream in, OutputStream out ) 
	{
		try {
			// Counts decrypted bytes against totalBytes, which is the encrypted file's full length
			// including the header, so reported progress stays somewhat below 100.
			CipherInputStream cipherIn = new CipherInputStream(in, decryptCipher);
	        int b=0;
	        long count = 0;
	        while((b = cipherIn.read(buffer)) >= 0) 
	        {
	        	out.write(buffer, 0, b);
	        	processedBytes += b;
	        	
	        	count++;
	        	if(count % PROGRESS_INTERVAL == 0) {
	        		reportProgress();
	        	}
	        }
	        out.close();
		} catch (IOException e) {
			// Read and write errors are ignored
		}
	}
	
	/**
	 * encryptWithKey
	 * 
	 * @param plainText
	 * @param key
	 * @return
	 * @throws ProcessingException
	 */
	public static String encryptWithKey(String plainText, String key) throws ProcessingException {
		HeaderInfo header = null;
		// Null plain text is treated as the empty string.
		if(plainText == null) {
			plainText = "";
		}
		// Do the encryption
		byte[] cipherText = encryptBytes(plainText.getBytes(StandardCharsets.UTF_8), key);
		return new String(Base64Files.encode(cipherText));
	}
	
	/**
	 * encryptBytes
	 * 
	 * @param data
	 * @param key
	 * @return
	 * @throws ProcessingException
	 */
	public static byte[] encryptBytes(byte[] data, String key) 
			throws ProcessingException 
	{
		try {		
			if(key == null) {
				throw new ProcessingException(StringDecoder.decode(""));
			}

			// Keys longer than 16 characters are cut to 16. Shorter keys are used as given, so
			// their encoded length must itself be a valid AES key size (16, 24 or 32 bytes).
			if(key.length() > 16) {
				key = key.substring(0, 16);
			}

			// System properties can override the transformation and the key algorithm; the second
			// arguments are the defaults.
			String cipherAlgorithm = System.getProperty(StringDecoder.decode(""),
					StringDecoder.decode(""));
			String keyAlgorithm = System.getProperty(StringDecoder.decode(""), CIPHER_ALGORITHM);

			SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(""), keyAlgorithm);
			
			Cipher encryptor = Cipher.getInstance(cipherAlgorithm);
			encryptor.init(Cipher.ENCRYPT_MODE, secretKey);
			byte[] key2 = encryptor.doFinal(data);
			
			return key2;
		} catch (Exception e) {
			// Every failure, including the null-key check above, leaves wrapped in a
			// ProcessingException carrying the original as cause.
			throw new ProcessingException(e.getMessage(), e);
		}
	}
	
	/**
	 * decryptBytes
	 * 
	 * @param encryptedData
	 * @param key
	 * @return
	 * @throws ProcessingException
	 */
	public static byte[] decryptBytes(byte[] encryptedData, String key) 
	throws ProcessingException 
	{
		try {		
			if(key == null) {
				throw new ProcessingException(StringDecoder.decode(""));
			}
			
			if(key.length() > 16) {
				key = key.substring(0, 16);
			}
			// The transformation here is fixed rather than read from a system property, so it must
			// agree with what encryptBytes used for a round trip; 2 is Cipher.DECRYPT_MODE.
			SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(""), CIPHER_ALGORITHM);
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(StringDecoder.decode(""));
			cipher.init(2, aesKey);
			return cipher.doFinal(encryptedData); 
		} catch (Exception e) {
			throw new ProcessingException(e.getMessage(), e);
		}
	}
	
	/**
	 * decryptWithKey
	 * 
	 * @param encrypedText
	 * @param key
	 * @return
	 * @throws ProcessingException
	 */
	public static String decryptWithKey(String encrypedText, String key) 
	throws ProcessingException 
	{
		HeaderInfo header = null;
		// Rejects null text and text shorter than the key before decoding.
		if(encrypedText == null || encrypedText.length() < key.length()) {
			throw new ProcessingException(StringDecoder.decode(""));
		}
	
		// Do the decryption 
		byte[] cipherText = decryptBytes(Base64Files.decode(encrypedText.toCharArray()), key);
		return new String(cipherText);
	}
	
	/**
	 * initCiphers
	 */
	private void initCiphers(SecretKey secretKey) 
	{
		try {
			
			// 256-bit mode uses a transformation that takes an IV; both ciphers get the same IV,
			// which decryption needs to undo encryption.
			if(useAes256) {
				byte[] IV = new byte[16];
				IvParameterSpec algoParamSpec = new IvParameterSpec(IV);
				encryptCipher = Cipher.getInstance(StringDecoder.decode(""));
				decryptCipher = Cipher.getInstance(StringDecoder.decode(""));
				encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, algoParamSpec);
				decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, algoParamSpec);
			}
			else {
				// 128-bit mode passes only the algorithm name, leaving mode and padding to the
				// provider's defaults, and sets no IV.
				encryptCipher = Cipher.getInstance(CIPHER_ALGORITHM);
				decryptCipher = Cipher.getInstance(CIPHER_ALGORITHM);
				encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
		        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey);
			}
			
			// The diagnostics below run only when logging is enabled for this instance.
			if(!Logger2.isEnabled(this)) {
				return;
			}
			
			byte[] iV = encryptCipher.getIV();
			
			Logger2.log(10000, "", StringDecoder.decode("") + encryptCipher.getAlgorithm() + StringDecoder.decode(""));
			Logger2.log(10000, "", StringDecoder.decode("") + encryptCipher.getBlockSize());
			if(iV != null) {
				FileUtils.writeFileBytes(StringDecoder.decode(""), iV);
			}
			else {
				Logger2.log(10000, "", StringDecoder.decode(""));						
			}
		} 
		catch(Exception e) {
			Logger2.logError(40000, this, e.getMessage(), e);
			// Stored for transformFile's check; the cipher fields keep whatever the failed step
			// left in them.
			errorMessage = e.getMessage();
			return;
		}
		
	}

	/**
	 * Header values read from the start of an encrypted file
	 */
	private static final class HeaderInfo 
	{
		/**
		 * Both flags default to false, so a header that fails to parse reads as not encrypted and
		 * not matching.
		 */
		private boolean passwordMatches;
		private boolean isAes;
		private int passwordHash;
		private long originalLength = 0;
		private int keyBits;
		/**
		 * Written and read as an int, held here as a long.
		 */
		private long version;
		
		HeaderInfo() {
			passwordMatches = false;
			isAes = false;
			version = 0;
		}

		public String describe() {
			return StringDecoder.decode("") + passwordHash + StringDecoder.decode("") + keyBits + StringDecoder.decode("") + version + StringDecoder.decode("") + originalLength + StringDecoder.decode("") + passwordMatches;
		}
	}

	/**
	 * printUsage
	 */
	private static void printUsage()
	{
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
	
	/**
	 * Default Constructor
	 */
	public FileEncryptor() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param progressListener 
	 */
	public FileEncryptor(StatusListener progressListener) {
		// Progress reports from reportProgress go to this listener during copies.
		this.progressListener = progressListener;
	}
	
	/**
	 * Constructor
	 * 
	 * @param useAes256 
	 */
	public FileEncryptor(boolean useAes256) {
		// A 256-bit request falls back to 128-bit mode, with a log entry, when the zip engine
		// reports a version below 162.
		this.useAes256 = useAes256;
		
		int zipEngineVerison = ZipStreamFactory.getVersion();
		if(useAes256 && zipEngineVerison < 162) 
		{
			Logger2.log(20000, this, StringDecoder.decode(""));
			this.useAes256 = false;
		}
	}
}
