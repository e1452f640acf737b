/*
 * Keeps the outcomes of remote address checks in one shared instance. check asks
 * MailUtil.validateAddress whether a recipient accepts a sender and caches accepted pairs under
 * the lower-cased recipient. checkList sends a one-recipient SMTP batch and caches the recipients
 * that succeed. On every call, each cache is emptied once its own timestamp is older than an
 * interval in hours read from a system property. configure should run first, because it sets the
 * server, port and threshold that both checks use, and it empties both caches.
 */
package com.velronia.mail.test;
import com.velronia.commons.net.mail.MailUtil;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpTransport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * This class will store the results of previous lookups. The cached results
 * are cleared periodically; the interval in hours is read from a system
 * property.
 */
public class LookupCache {
	
	private Hashtable<String, String> results; // Recipient ---> Sender
	private Set<String> matches; // Recipients already verified by checkList
	private static LookupCache instance = null;
	/**
	 * Passed unchanged to validateAddress; this class does not read it otherwise.
	 */
	private int threshold;
	private String server;
	private int port;
	
	/**
	 * Each timestamp starts at construction and is reset by configure or by a periodic clear, so
	 * the two caches expire on separate schedules.
	 */
	private long resultsClearedAt = System.currentTimeMillis();
	private long listsClearedAt = System.currentTimeMillis();
	
	private LookupCache() {
		
		results = new Hashtable<String, String>();
		matches = new HashSet<String>();
	}
	
	public void configure(String server, int port, int threshold) {
		
		this.server = server;
		this.port = port;
		this.threshold = threshold;
		
		results.clear();
		matches.clear();
		resultsClearedAt = System.currentTimeMillis();
		listsClearedAt = System.currentTimeMillis();
	}

	public boolean check(String recipient, String sender) {
		
		// Delete the HashTable of accepted recipients and senders every given number of hours
		
		long hours = Long.parseLong(System.getProperty(unnamed.D.k(""), unnamed.D.k("")));
		// hours is a long, so the product is computed in long; with 2 hours the cutoff is now
		// minus 7,200,000 ms, and a last clear older than that empties results.
		if (resultsClearedAt < System.currentTimeMillis() - (1000 * 60 * 60 * hours)) {
			results.clear();
			resultsClearedAt = System.currentTimeMillis();
		}
		// Check if cached
		
		if((recipient == null) || (sender == null)) return false;
		
		// Lower-casing makes the cache key case-insensitive; the sender is compared and stored
		// exactly as given.
		recipient = recipient.toLowerCase();
		
		String result = results.get(recipient);
		// A cached recipient passes only when the sender equals the stored one; a different sender
		// returns false without a new lookup.
		if ((result != null)) {
			return result.equals(sender); 
		}
		
		int code;
		StringBuffer buffer = new StringBuffer();
		// Code 1 is cached as accepted, code 2 is a plain rejection, and any other code is logged
		// at level 30000 with the buffer text and also rejected; rejections are never cached, so
		// they are looked up again on each call.
		if ((code = MailUtil.validateAddress(server, port, recipient, sender, threshold, buffer)) == 1) {
			
			results.put(recipient, sender);
			return true;
		}
		if (code == 2) {
			return false;
		}
		
		LoggingFW.log(30000, this, unnamed.D.k("") + buffer.toString());
		return false;

	}
	
	public static LookupCache getInstance() {
	
		if (instance == null) instance = new LookupCache();
		return instance;
	}

	public boolean checkList(String recipient, String sender, boolean bounceSpamContent) throws VelroniaException {
		
		// A null recipient returns false before the expiry check runs, so such a call never clears
		// matches.
		if (recipient == null) return false;
		
		long hours = Long.parseLong(System.getProperty(unnamed.D.k(""), unnamed.D.k("")));
		if (listsClearedAt < System.currentTimeMillis() - (1000 * 60 * 60 * hours)) {
			matches.clear();
			listsClearedAt = System.currentTimeMillis();
		}
		
		if (matches.contains(recipient.toLowerCase())) {
			return true;
		}
		SmtpTransport client = new SmtpTransport();
		List<String> recipients = new ArrayList<String>();
		recipients.add(recipient);
		// The batch holds only this recipient, in its original case, so only codes[0] is read.
		int codes[] = client.sendBatch(server, port, recipients, sender, bounceSpamContent);
		if (codes[0] == 1) {
			// The set stores the lower-cased form, matching the lookup above.
			matches.add(recipient.toLowerCase());
			return true;
		}
		return false;
	}

}
