/*
 * Carries an owner, a count and a limit that travel as an encrypted, encoded token string. The
 * String constructor reverses sign: it decodes, decrypts, then splits the '|'-separated fields by
 * position. It rejects empty input and tokens whose expiry time has passed. sign builds the field
 * string, encrypts it and encodes the result, and returns null instead of throwing when that
 * fails.
 */
package com.velronia.commons.security;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

public class TokenResponse {
	private int limit;
	private int count;
	private String owner;
	private boolean valid;
	
	/**
	 * The valid flag is never set here, so isValid stays false for a parsed token until setValid
	 * is called.
	 */
	public TokenResponse(String publicResources) throws InvalidInputException {
		if (publicResources==null || publicResources.isEmpty())
			throw new InvalidInputException(StringDecoder.decode(""));
		
		try {
			// decode base 64
			publicResources = FileUtil2.decodeUtf8(publicResources);
			// decrypt
			publicResources = FileUtil2.decrypt(publicResources);	
			
			// Fields by index: 0 owner, 1 count, 2 limit, 3 expiry time in milliseconds.
			Tokenizer tokenizer = new Tokenizer(publicResources, '|', true);
			
			 owner= tokenizer.getString(0);
			 count = tokenizer.getInt(1, 0);
			 limit = tokenizer.getInt(2, 0);
			 
			 long validUntil = tokenizer.getLong(3, 10);
			 // An expiry of 0 or less means the token never expires; any positive time earlier
			 // than now rejects it.
			 if (validUntil>0 && validUntil < System.currentTimeMillis()) {
				 throw new InvalidInputException(StringDecoder.decode(""));
			 }
			 
			
			 
			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			throw new InvalidInputException(StringDecoder.decode(""));
		}
	}
	
	public TokenResponse(String owner, int limit, int count) {
		this.limit = limit;
		this.count = count;
		this.owner = owner;
		// Only this constructor sets valid; a limit of 0 or below marks the response invalid.
		setValid(limit >0);
	}
	
	public String sign(long lenghtOfValidity) {
		// The fields are joined in the order the parsing constructor reads them, so
		// lenghtOfValidity lands in the slot that constructor compares against the current time.
		String ret = owner + StringDecoder.decode("") + count + StringDecoder.decode("") + limit + StringDecoder.decode("") + lenghtOfValidity;
		try {
			// encrypt
			ret = FileUtil2.encrypt(ret);
			// encode base 64
			ret = FileUtil2.encodeUtf8(ret);
			return ret;
		} catch (VelroniaException e) {
			LoggingFW.logException(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			// Callers must handle null, since encryption failures are logged rather than rethrown.
			return null;
		}		
	}
	
	public int getResultCode() {
		// Returns limit; there is no separate result code field.
		return limit;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCount(int v){
		count = v;
	}
	
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * @return Returns the valid.
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * @param valid The valid to set.
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	

	/**
	 * @return Returns the owner.
	 */
	public String getOwner() {
		return owner;
	}
	/**
	 * @param owner The owner to set.
	 */
	public void setOwner(String owner) {
		this.owner = owner;
	}
}
