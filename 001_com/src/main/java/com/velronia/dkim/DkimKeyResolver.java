/*
 * Keeps DKIM public key records in memory and hands them to the DKIM verifier in place of a DNS
 * lookup. Records are stored under a key built from the selector, the "._domainkey." label and the
 * domain. They must be added through addKey or the three-argument constructor before getRecords is
 * asked for them. hasSignature is separate: it only checks a raw message's headers for a
 * DKIM-Signature record that parses and validates.
 */
package com.velronia.dkim;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.apache.james.jdkim.api.PublicKeyRecordRetriever;
import org.apache.james.jdkim.api.SignatureRecord;
import org.apache.james.jdkim.exceptions.PermFailException;
import org.apache.james.jdkim.exceptions.TempFailException;
import org.apache.james.jdkim.tagvalue.SignatureRecordImpl;

import unnamed.StringDecoder;

public class DkimKeyResolver implements PublicKeyRecordRetriever {

	private static final String domainKeyLabel = "._domainkey.";
	/**
	 * Each key maps to every record added for it, in insertion order.
	 */
	private Map<String,List<String>> keyRecords = new HashMap<String,List<String>>();

	public boolean hasSignature(InputStream mmsg) {
		try {
			InternetHeaders mh = new InternetHeaders(mmsg);
			// getHeader returns null when the header is absent; several DKIM-Signature headers
			// come back joined with the given delimiter.
			String signheader = mh.getHeader("DKIM-Signature", "");
			if (signheader!=null && !signheader.isEmpty()) {
				SignatureRecord s = new SignatureRecordImpl(signheader);
				s.validate();
				s.getSelector();
				return true;
			}
		} catch (MessagingException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
		}
		return false;
	}

	public DkimKeyResolver() {
	}

	public void addKey(String domain, String selector, String record) {
		// For selector "s1" and domain "example.com" the key is "s1._domainkey.example.com", the
		// same form getRecords builds.
		String key = selector+domainKeyLabel+domain;
		List<String> list = keyRecords.get(key);
		if (list==null) {
			list = new LinkedList<String>();
			keyRecords.put(key,list);
		}
		// A null record still registers an empty list, so getRecords then throws TempFailException
		// for that key instead of returning null.
		if (record!=null) list.add(record);
	}

	public DkimKeyResolver(String record, CharSequence domain, CharSequence selector) {
		addKey(domain.toString(), selector.toString(), record);
	}
	

	/**
	 * Lookup the public key for domain/selector. 
	 */
	@Override
	public List<String> getRecords(CharSequence query_method, CharSequence selector, CharSequence domain) throws TempFailException, PermFailException {
		if (StringDecoder.decode("").equals(query_method)) {
			String key = selector + domainKeyLabel + domain;

			List<String> records = keyRecords.get(key);
			// Returns null for a key never added and throws a temporary failure for a key whose
			// list is empty.
			if (records==null || records.size()>0) return records; 
			else throw new TempFailException(StringDecoder.decode(""));
		} else {
			// Any other query method is a permanent failure.
			throw new PermFailException(StringDecoder.decode(""));
		}

	}

}
