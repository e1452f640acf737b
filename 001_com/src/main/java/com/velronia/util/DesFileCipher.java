/*
 * Encrypts and decrypts byte streams and Base64 text with two javax.crypto Cipher objects, one set
 * to encrypt and one to decrypt, both built from one SecretKey or from a pass phrase through a
 * password-based key factory. The static methods make a command-line tool. main parses the
 * options, then either writes a freshly generated DES key to a file or calls runFileCipher.
 * runFileCipher reads the raw key bytes and passes them to cipherFile, which builds an instance
 * and pipes the input file through encryptStream or decryptStream. Both ciphers and the 1024-byte
 * buffer are per-instance state, so one instance should handle one stream at a time.
 */
package com.velronia.util;

import com.velronia.logging.Logger2;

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
 * Encrypts and decrypts streams, strings and files with a secret key or a pass phrase.
 */
public class DesFileCipher {

	/**
	 * Set to encrypt mode by the constructor and used by encryptStream and encryptString; if
	 * construction hits a caught exception before it is assigned, it stays null.
	 */
	private Cipher encryptor;
	private Cipher decryptor;

	/**
	 * The pass-phrase constructor feeds this same pair into both its key spec and its parameter
	 * spec.
	 */
	int iterationCount;
	byte[] salt;
	
	/**
	 * Copy buffer shared by encryptStream and decryptStream; each read moves at most 1024 bytes.
	 */
	private byte[] buffer = new byte[1024];
	
	/** Encoding */
	private final static String CHARSET = ""; //$NON-NLS-1$
	
	/**
	 * Both ciphers use the same transformation, key and parameter spec, so the decryptor reverses
	 * what the encryptor produces. Each checked exception is logged under code 40000 and not
	 * rethrown, so the caller still gets an instance.
	 */
	public DesFileCipher (SecretKey key) {
		iterationCount = 19;
		salt = new byte [] {};
		byte [] initializationVector = new byte[] {};
		// The one spec object goes to both init calls, so decryption uses the same IV that
		// encryption used.
		AlgorithmParameterSpec paramSpec = new IvParameterSpec(initializationVector);

        try {
			encryptor = Cipher.getInstance(CIPHER_TRANSFORMATION);
			decryptor = Cipher.getInstance(CIPHER_TRANSFORMATION);
			
			encryptor.init(Cipher.ENCRYPT_MODE, key, paramSpec);
	        decryptor.init(Cipher.DECRYPT_MODE, key, paramSpec);	
	        
		} catch (InvalidAlgorithmParameterException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (InvalidKeyException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		}
		
	}
	
	/**
	 * The key comes from a SecretKeyFactory, and the ciphers are created for whatever algorithm
	 * that key reports.
	 */
	public DesFileCipher ( String passPhrase ) {
        iterationCount = 19;
        salt =  new byte [] {};
        try {
        	
			// Salt, iteration count and the pass phrase's characters together define the derived
			// key.
			PBEKeySpec keySpec = new PBEKeySpec(passPhrase.toCharArray(), salt, iterationCount);
	        SecretKey k = SecretKeyFactory.getInstance(StringDecoder.decode("")).generateSecret(keySpec); //$NON-NLS-1$
	        
	         // Prepare the parameter to the ciphers
	        encryptor = Cipher.getInstance(k.getAlgorithm());
	        decryptor = Cipher.getInstance(k.getAlgorithm());
	        
	        // The ciphers need the same salt and count again as parameters; a different pair here
	        // would not match the key spec above.
	        AlgorithmParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
	        encryptor.init(Cipher.ENCRYPT_MODE, k, paramSpec);
	        decryptor.init(Cipher.DECRYPT_MODE, k, paramSpec);	        
         
        } catch (InvalidAlgorithmParameterException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (InvalidKeySpecException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		} catch (InvalidKeyException e) {
			Logger2.logException(40000, this, e.getMessage(), e);
		}
	}
	
	/**
	 * Used for the SecretKeySpec in cipherFile and for the KeyGenerator in generateKeyFile, so
	 * generated key files are in the format cipherFile reads.
	 */
	private final static String ALGORITHM = "DES";   //$NON-NLS-1$
	private final static String CIPHER_TRANSFORMATION = ""; //$NON-NLS-1$

	
	/**
	 * Runs a file cipher...
	 * 
	 * @param in String Input file
	 * @param out String Output file
	 * @param key String Key file
	 * @param isEnc boolean Encrypt: <code>true</code> - Decrypt <code>false</code>
	 */
	private static void runFileCipher(String in, String out, String key, boolean isEnc) {
		// A missing input file returns at once, before the key file is read.
		File inFile = new File(in);
		File keyFile = new File(key);
		
		if (inFile.exists() == false) {
			System.err.println(StringDecoder.decode("")+in+StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
		
		try {
			byte[] key2 = FileUtils.readBytes(keyFile);
			
			// cipherFile throws FileNotFoundException, which is an IOException. Failing to open
			// the input or output therefore reaches the same catch as a failed key read, and the
			// message built around the key path is printed.
			cipherFile(inFile, new File(out), key2, isEnc);
			
		} catch (IOException e) {
			System.err.println(StringDecoder.decode("")+key+StringDecoder.decode("")); //$NON-NLS-1$
			return;
		}
	}

	
	/**
	 * @param in the file to read
	 * @param out the file to write
	 * @param key the raw key bytes
	 * @param isEnc <code>true</code> to encrypt, <code>false</code> to decrypt
	 * @throws FileNotFoundException
	 */
	private static void cipherFile(File in, File out, byte[] key, boolean isEnc) throws FileNotFoundException {
		// The raw bytes are wrapped as a key of the class's algorithm, and a fresh instance is
		// built for each file.
		SecretKeySpec secKeySpec = new SecretKeySpec(key, ALGORITHM);
		DesFileCipher fcipher = new DesFileCipher(secKeySpec);
		
		BufferedInputStream bis = new BufferedInputStream (new FileInputStream (in));
		BufferedOutputStream bos = new BufferedOutputStream (new FileOutputStream (out));
		
		if (isEnc == true) {
			System.out.println(StringDecoder.decode("")+in.getName()); //$NON-NLS-1$
			fcipher.encryptStream(bis, bos);
		} else {
			System.out.println(StringDecoder.decode("")+in.getName()); //$NON-NLS-1$
			fcipher.decryptStream(bis, bos);
		}
		
		// bis is closed only here. bos was already closed through the stream method when it
		// finished and is closed here again either way.
		try {
			bis.close();
			bos.close();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Generates a key file.
	 */
	public static boolean generateKeyFile(File outputFile) {
		// Returns false when the generator is missing; otherwise it returns whatever
		// FileUtils.writeBytes reports.
		try {
			KeyGenerator kg = KeyGenerator.getInstance( ALGORITHM );
			 SecretKey key = kg.generateKey();
			 
			// The encoded key bytes are exactly what runFileCipher later reads back and wraps in a
			// SecretKeySpec.
			return FileUtils.writeBytes(outputFile, key.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			Logger2.log(40000, "", StringDecoder.decode("")); //$NON-NLS-1$
			return false;
		}
	}
	
	/**
	 * Command-line entry point. Encrypts or decrypts a file with a key file, or generates a key file.
	 * @param args the command-line options
	 */
	public static void main(String[]  args) {
		
		// At least three arguments are needed, so one option with its value (two arguments) prints
		// usage.
		if (args.length < 3) {
			printUsage();
			return;
		}
		
		String input = null;
		String output = null;
		String key = null;
		
		int i=0;
		boolean isEnc = true;
		boolean isKeyGen = false;
		
		// An option that takes a value moves past it with ++i, and the i++ at the loop's end moves
		// to the next option. For example, with four arguments the loop looks at indexes 0 and 2.
		while (i < args.length) {
			String para = args[i];
			if (para.startsWith("")) { //$NON-NLS-1$
				// A value-taking option given as the last argument fails its i+1 check and drops
				// to the later branches, usually ending at the unknown-option exit.
				if (para.equals(StringDecoder.decode("")) && i+1 < args.length) { //$NON-NLS-1$
					input = args[++i];
				} else if (para.equals(StringDecoder.decode(""))  && i+1 < args.length) { //$NON-NLS-1$
					// The mode value is checked first and skipped at the ++i below only if it is
					// valid; an unknown mode exits before anything runs.
					String mode = args[i+1];
					if (mode.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
						isEnc = true;
					} else if (mode.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
						isEnc = false;
					} else {
						System.err.println(StringDecoder.decode("")); //$NON-NLS-1$
						return;
					}
					++i;

				} else if (para.equals(StringDecoder.decode(""))  && i+1 < args.length) { //$NON-NLS-1$
					key = args[++i];
				} else if (para.equals(StringDecoder.decode("")) && i+1 < args.length) { //$NON-NLS-1$
					output = args[++i];
				} else if (para.equals(StringDecoder.decode(""))) { //$NON-NLS-1$
					// This flag takes no value, so the index advances by one only.
					isKeyGen = true;
				} else {
					System.out.println(StringDecoder.decode("")+para); //$NON-NLS-1$
					return;
				}
			}
			i++;
		}
		
		// Key generation wins over ciphering when a key path is given, and input and output are
		// ignored. Without a key path the flag has no effect and ciphering runs.
		if (isKeyGen && key!=null && key.length() > 0) {
			if (generateKeyFile(new File(key))) {
				System.out.println(StringDecoder.decode("")+key); //$NON-NLS-1$
			} else {
				System.err.println(StringDecoder.decode("")); //$NON-NLS-1$
			}
			return;
		}
		
		// The mode stays encrypt unless the mode option chose otherwise. The line below prints
		// whether or not runFileCipher returned early.
		runFileCipher(input, output, key, isEnc);
		System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
	}
	
	/**
	 * Prints usage. To be invoked if data is invalid
	 */
	private static void printUsage() {
		System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
	}
	
	
	// Encrypter for byte streams
	public void encryptStream(InputStream in, OutputStream out) {
        try {
			// Closing os calls doFinal on the cipher, which writes the last padded block and then
			// closes out too.
			CipherOutputStream os = new CipherOutputStream( out, encryptor );
			
			int numRead = 0;
            // read returns -1 only at end of stream, so a zero-byte read just writes nothing and
            // the loop goes on.
            while ((numRead = in.read(buffer)) >= 0) {
                os.write(buffer, 0, numRead);
            }
            os.close();
            
		} catch (IOException e) {
		
		}
        
        
	}	
	
	// Decrypter for byte streams
	public void decryptStream(InputStream in, OutputStream out) {
        try {
			// Bytes are decrypted as they are read. The final block is only released at end of
			// input.
			CipherInputStream is = new CipherInputStream(in, decryptor);
			
			int numRead = 0;
	        while ((numRead = is.read(buffer)) >= 0) {
	            out.write(buffer, 0, numRead);
	        }
	        // Only out is closed here; the caller keeps ownership of in.
	        out.close();
			
		} catch (IOException e) {
		
		}
        
        
	}
	
	// Encrypter for strings
	public String encryptString(String str) {
        try {
			// The whole string is encrypted in one doFinal call, which also resets the cipher so
			// the instance can be used again. The result is Base64 text, and null is returned on
			// any caught failure.
			byte[] utf8 = str.getBytes(CHARSET);
            byte[] enc = encryptor.doFinal(utf8);
            return new String (Base64Files.encode( enc ));
        } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
        }
        return null;
	}
	
	// Decrypter for strings
	public String decryptString(String str) {
        try {
        	// Reverses encryptString step by step: Base64 decode, decrypt, then decode the bytes
        	// with the same CHARSET. It returns null if any step fails.
        	byte[] dec = Base64Files.decode( str.toCharArray() );
            byte[] utf8 = decryptor.doFinal(dec);
            return new String(utf8, CHARSET);
            
        } catch (BadPaddingException | IllegalBlockSizeException | UnsupportedEncodingException e) {
        
        }
        return null;
	}
}
