package com.velronia.dkim;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.security.RsaKeyManager;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.net.DnsResolver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

import javax.mail.MessagingException;

import org.apache.james.jdkim.DKIMSigner;
import org.apache.james.jdkim.DKIMVerifier;
import org.apache.james.jdkim.api.BodyHasher;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.FailException;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.exceptions.TempFailException;

import unnamed.StringDecoder;

/**
 * A DKIM digital signature object that can sign a message and verify a message.
 */
public class DkimSigner extends RsaKeyManager {
	private PrivateKey privateKey;
	private PublicKey publicKey;
	private List<SignatureRecord> signatures;
	private boolean canonicalize = true;
	private String selector;
	private String domain;

	/**
	 * String representation of the public key. 
	 * @return public key record or null if there is no public key
	 */
	public String getPublicKeyRecord() {
		this.lastException = null;
		if (publicKey==null) {
			this.errorMessage = "";
			return null;
		}

		String b64encpk = new String(ByteCodec.encode(
				publicKey.getEncoded()));

		b64encpk = FileUtil2.joinLines(b64encpk, "");
	
		return StringDecoder.decode("")+b64encpk;
	}

	
	/**
	 * Return private key.
	 * @return private key.
	 */
	public PrivateKey getPrivateKey() {
		return privateKey;
	}


	/**
	 * Return public key. 
	 * @return public key.
	 */
	public PublicKey getPublicKey() {
		return publicKey;
	}

	public String getDomain() {
		return domain;
	}
	private boolean parseKeyRecord(String record) {
		Tokenizer tok = new Tokenizer(record, StringDecoder.decode(""));
		String domain = null;
		String selector = null;
		try {
			for (int i=0; i<tok.countTokens(); i++) {
				String nextpart = tok.getToken(i).toLowerCase().trim();
				if (nextpart.startsWith(StringDecoder.decode(""))) domain = nextpart.substring(2);
				if (nextpart.startsWith(StringDecoder.decode(""))) selector = nextpart.substring(2);
			}
			
			if (selector == null || domain == null ) {
				return true; // Indicates pass
			} 
			
			this.domain = domain.toLowerCase();
			this.selector = selector;
					
			String searchfor = new StringBuilder(selector).append(StringDecoder.decode("")).append(domain).toString();
			String s_key_on_dns = DnsResolver.getInstance().lookupValue(null, searchfor);
			
			// fails only when the lookup returns an empty result
			if (s_key_on_dns.equals("") || s_key_on_dns.equals("")) return false;		
		} catch (Throwable ignore) {
		
		}
		return true;
	}

	/**
	 * Load one private and public key pair from a key file written by
	 * {@link #saveKeyFile(File, String, String, int)}. I/O errors are not thrown;
	 * false is returned instead and the error message is kept.
	 * @param file key file to read.
	 * @param domain domain name the key file must have been saved for.
	 * @return true if successful, false otherwise
	 */
	public boolean loadKeyFile(File file, String domain) {
		this.lastException = null;
		String errormessage = null;
		InputStream in = null;
		DataInputStream dp = null;
		read:
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			dp = new DataInputStream(in);

			int filetype = dp.readInt();
			if (filetype!=1) {
				errormessage = new StringBuilder(StringDecoder.decode("")).
					append(file).toString();
				break read;
			}
			dp.readUTF(); // algorithm
			this.selector = dp.readUTF();
			String dom = dp.readUTF();
			if (!dom.equalsIgnoreCase(domain)) {
				errormessage = new StringBuilder(StringDecoder.decode("")).
					append(domain).append(StringDecoder.decode("")).append(dom).toString();
				break read;
			}
			this.domain = dom;
			dp.readInt(); // key size
			int keylen = (int)dp.readLong();
			if (keylen>1024L*1024L) {
				errormessage = new StringBuilder(StringDecoder.decode("")).
					append(keylen).append(StringDecoder.decode("")).append(file).toString();
				break read;
			}
			byte[] keybytes = new byte[keylen];
			dp.read(keybytes,0,keybytes.length);
			this.privateKey = decodePrivateKey(keybytes);
			
			keylen = (int)dp.readLong();
			keybytes = new byte[keylen];
			dp.read(keybytes,0,keybytes.length);
			this.publicKey = decodePublicKey(keybytes);
			
			return true;
		} catch (IOException e) {
			errormessage = new StringBuilder(StringDecoder.decode("")).
				append(file).append(StringDecoder.decode("")).append(e.getMessage()).toString();
			this.lastException = e;
		} finally {
			try {
				if (dp!=null) dp.close();
				if (in!=null) in.close();
			} catch (IOException e) {
			}
		}
		this.errorMessage = errormessage;
		return false;
	}



	/**
	 * Return the message signatures that were found in the last verified
	 * message. 
	 * @return a list of all signatures found.
	 */
	public List<SignatureRecord> getSignatures() {
		return signatures;
	}


	/**
	 * Verify a mime message in raw (but complete) format. After this method is called getSignatures
	 * can be used to find out the signatures that were on message.
	 * @param entireMessage Message to verify.
	 * @return result of verification process.
	 */
	public VerifyResult verifyMessage(byte[] entireMessage) {
		MessageHeaders headers = null;
		boolean oldway = true;
		try {
			headers = new MessageHeaders(entireMessage);
			String s = headers.getSignatureHeader();
			if (s!=null && !s.isEmpty()) {
				if (!parseKeyRecord(s)) return VerifyResult.NONE;
				DKIMVerifier h = new DKIMVerifier();
				BodyHasher insigbody = h.newBodyHasher(headers);
				OutputStream hmsg = null;
				try {
					if (insigbody!=null) {
						hmsg = new MarkerSkipStream(insigbody.getOutputStream());
						if (oldway) hmsg = new CrlfOutputStream(hmsg);
						hmsg.write(entireMessage);
						insigbody.getOutputStream().close();
					}
				} catch (IOException e) {
					this.errorMessage = StringDecoder.decode("")+e.getMessage();
					if (hmsg!=null) try { 
						hmsg.close();
					} catch (IOException e1) { }
					return VerifyResult.ERROR;
				}
				this.signatures = h.verify(insigbody);	
				if (hmsg!=null) try {
					hmsg.close();
				} catch (IOException e) { }
				return VerifyResult.PASS;
			}
		} catch (MessagingException e) {
			this.errorMessage = StringDecoder.decode("")+e.getMessage();
			return VerifyResult.ERROR;
		} catch (PermFailException e) {
			this.errorMessage = StringDecoder.decode("")+e.getMessage();
			return VerifyResult.KEY_NOT_FOUND;
		} catch (TempFailException e) {
			this.errorMessage = StringDecoder.decode("")+e.getMessage();
			return VerifyResult.FAIL;
		} catch (FailException e) {
			this.errorMessage = StringDecoder.decode("")+e.getMessage();
			return VerifyResult.FAIL;
		}

		return VerifyResult.NONE;
	}
	
	public static String describeResult(VerifyResult y) {
		if (y == VerifyResult.NONE) return StringDecoder.decode("");
		if (y == VerifyResult.PASS) return StringDecoder.decode("");
		if (y == VerifyResult.KEY_NOT_FOUND) return StringDecoder.decode("");
		if (y == VerifyResult.FAIL) return StringDecoder.decode("");
		if (y == VerifyResult.ERROR) return StringDecoder.decode("");
		return StringDecoder.decode("");
	}
	

	/**
	 * Sign a complete (entire interchange format) MIME message.
	 * @param entireMessage A byte representation of the MIME message
	 * @param signingIdentity The identity to use for signing.
	 * @return signature string, or an empty string if signing failed
	 */
	public String signMessage(byte[] entireMessage, String signingIdentity) {
		signingIdentity = buildIdentity(signingIdentity,this.selector);
		DKIMSigner s = new DKIMSigner(signingIdentity, privateKey);
		BodyHasher insigbody;
		SignatureRecord sig = s.newSignatureRecordTemplate(signingIdentity);
		try {
			insigbody = s.newBodyHasher(sig);
			MessageHeaders messageheader = new MessageHeaders(
					entireMessage);
			try {
				OutputStream hmsg = new MarkerSkipStream(insigbody.getOutputStream());
				if (canonicalize) hmsg = new CrlfOutputStream(hmsg);
				hmsg.write(entireMessage);
				insigbody.getOutputStream().close();
				String sign = s.sign(messageheader, insigbody);
			hmsg.close();
				return sign;
			} catch (IOException e) {
				throw new MessagingException(new StringBuilder(StringDecoder.decode("")).
						append(e.getMessage()).toString(),e);
			}
		} catch (PermFailException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+
					e.getMessage());			
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+
					e.getMessage());
		}
		return "";
	}


	/**
	 * Save a key pair of the given size in a key file, together with
	 * the selector and domain. 
	 * @param file Key file to generate
	 * @param selector selector to store with the keys
	 * @param domain domain name to store with the keys
	 * @param keysize key size in bits
	 * @return true if successful, false otherwise. The error message is kept
	 * on failure.
	 */
	public boolean saveKeyFile(File file, String selector, String domain, int keysize) {
		File pri = TempFileManager.getInstance().newTempFileDefault();
		File pub = TempFileManager.getInstance().newTempFileDefault();
		boolean temp_save_ok = generateKeyPairToFiles(pub, pri, keysize);
		if (!temp_save_ok) return false;

		// Remember selector and domain
		this.selector = selector;
		this.domain = domain;

		FileOutputStream fp;
		String errormessage = null;
		String algo = "";
		try {
			fp = new FileOutputStream(file);
			DataOutputStream dp = new DataOutputStream(fp);

			dp.writeInt(1); 				// file type
			dp.writeUTF(algo);				// algorithm
			dp.writeUTF(selector);			// selector
			dp.writeUTF(domain);			// domain
			dp.writeInt(keysize);			// key size 
			dp.writeLong(pri.length());
			dp.write(FileUtil2.readBytes(pri));
			dp.writeLong(pub.length());
			dp.write(FileUtil2.readBytes(pub));
			
			dp.close();
			fp.close();
			
			return true;
		} catch (IOException e1) {
			errormessage = new StringBuilder(StringDecoder.decode("")).
				append(file).append(StringDecoder.decode("")).append(e1.getMessage()).toString();
			this.lastException = e1;
		}
		this.errorMessage = errormessage;
		return false;
	}
	
	/**
	 * Build the identity string used for signing. 
	 * @param signingIdentity the identity passed in for signing.
	 * @param selector the selector to use.
	 * @return identity string
	 */
	public String buildIdentity(String signingIdentity, String selector) {
		 StringBuilder sb = new StringBuilder();
		 sb.append(StringDecoder.decode("")).append(selector).append(StringDecoder.decode("")).append(signingIdentity).append(StringDecoder.decode(""));
		 return sb.toString();
	}

	/**
	 * Selector used to generate and validate.
	 */
	public String getSelector() {
		return this.selector;
	}
	
	@Override
	protected void onKeyPairGenerated(PrivateKey prikey, PublicKey pubkey) {
		this.publicKey = pubkey;
		this.privateKey = prikey;		
	}
}
