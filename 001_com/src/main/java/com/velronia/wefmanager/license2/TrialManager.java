/*
 * Keeps per-process trial state in one lazily created instance whose constructor starts a
 * background thread; that thread fetches the trial expiry from the license server, caches it for a
 * day, then acts on any status code the same response carried. Requests go through
 * requestLicenseData, retried once by fetchWithRetry. fetchExpiry parses the XML, and
 * parseResponse records the status code. saveStatusReport later reports that code or, after a
 * ten-day deadline kept in a file, stops the process. isExpired and applyLicenseAttributes serve
 * callers, and update() reruns the background check.
 */
package com.velronia.wefmanager.license2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.backup.Reporter;
import com.velronia.util.NetworkUtils;
import com.velronia.commons.util.Tokenizer;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.branding.StatusText;
import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Looks up the trial expiry at the license server, caches it and reports 
 * pending status codes.
 */
public class TrialManager implements Reporter {

	private static TrialManager instance = null;
	
	/**
	 * Time of the last server lookup in epoch millis; 0 means none yet or reset, which makes the
	 * next getCachedExpiry call fetch.
	 */
	private long lastCheck = 0;
	
    /**
     * Last value from fetchExpiry, including its -1 and -2 results, served until the day-long
     * interval runs out.
     */
    private long cachedExpiry;

    /**
     * Set by parseResponse on each response: -1 unless the server sent a value strictly between
     * 400 and the updater limit.
     */
    private int statusCode;
    
    /**
     * Time saveStatusReport last got past its checks; it throttles reporting to once per 11 hours.
     */
    private long lastCleanup;
    
    /**
     * 86,400,000 ms, which fits in an int.
     */
    private static final int CHECK_INTERVAL_MILLIS = 24 * 60 * 60 * 1000; // Check every 24 hours
	
	/**
	 * Returns the trial expiry time, asking the license server again once the cached 
	 * value is older than a day or a refresh is forced.
	 * 
	 * @return 1000 if the license level is below 2 or equal to 100; -2 if no response was received; -1 if the expiry is not a number or the status is not accepted; otherwise the trial expiry time
	 */
	
    public long getCachedExpiry(boolean forceRefresh) {
        int level = LicenseLimits.getInstance().getLevel();
        // Levels below 2 and level 100 never contact the server; 1000 lies in the range isExpired
        // reads as not expired.
        if (level < 2 || level == 100) {
            return 1000;
        }
        
        // Cache hit while the last check is at most 24 hours old: checked at 08:00, a call at
        // 07:59 next day returns the cached value, while one at 08:01 fetches again.
        if (!forceRefresh && (lastCheck >= (System.currentTimeMillis() - CHECK_INTERVAL_MILLIS))) {
            return cachedExpiry;
        }
        
        cachedExpiry = fetchExpiry(0);
        // The timestamp is updated even when the fetch failed, so a -1 or -2 result is also kept
        // for a day unless a refresh is forced.
        lastCheck = System.currentTimeMillis();
        return cachedExpiry;
    }

	private long fetchExpiry(int statusCode) {
		
		// Passing 0 keeps requestLicenseData from adding its status-code parameter.
		final String responseText = fetchWithRetry(statusCode);
		if (responseText == null) {
			return -2;
		}

		final XmlConfig xml = new XmlConfig(responseText);
		// Runs before the expiry is parsed, so statusCode is refreshed even when the response
		// carries no usable expiry.
		parseResponse(xml);
		
		final String status = xml.getText(unnamed.D.k(""));
		long expiryDate;
		
		try {
			expiryDate = Long.parseLong(xml.getText(unnamed.D.k("")));
		} catch (Exception ex) {
			// Any parse failure of the expiry text yields -1.
			return -1;
		}
		
		// Two distinct status values are accepted and each returns the parsed expiry; anything
		// else gives -1.
		if (status.equalsIgnoreCase(unnamed.D.k(""))) {
			return expiryDate;
		}
		
		if (status.equalsIgnoreCase(unnamed.D.k(""))) {
			return expiryDate;
		}
		
		return -1;

	}
	
	private String fetchWithRetry(int statusCode) {
	    
	    String responseText = null;
	    
        try {
            // One retry: on IOException the error is logged, the thread waits a second and tries
            // once more, and a second failure leaves null. A null returned by requestLicenseData
            // itself is not retried.
            responseText = requestLicenseData(statusCode);
        } catch (IOException ex) {
            LoggingFW.log(40000, this, unnamed.D.k("") + ex.getMessage());

            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex1) {
            }
            
            try {
                responseText = requestLicenseData(statusCode);
            } catch (IOException ex1) {
                LoggingFW.log(40000, this, unnamed.D.k("") + ex1.getMessage());
            }

        }
        
        return responseText;
	}

	/**
	 * Checks if the trial has expired.
	 * 
	 * @return with issueTime set, true if the expiry lies within 15 days of now; otherwise true if the expiry has passed
	 */
	public boolean isExpired(boolean issueTime) throws VelroniaException {

		if (new LicenseChecker().isLicensedLocally()) {
		    // If it is licensed, then never expires
		    return false;
		}

		long expires = getCachedExpiry(false);
		
		// Values up to 1000, which include the exempt-level result, count as not expired.
		if (expires <= 1000) {
			return false;
		}

		if (expires == -2) {
			throw new VelroniaException(unnamed.D.k(""));
		}
		
		if (expires == -1) {
			throw new VelroniaException(unnamed.D.k(""));
		}
		
		if (issueTime) {
	        // With issueTime the question is whether the expiry lies inside a 30-day window
	        // centred on now: 10 days ahead or 10 days past gives true, 20 days ahead gives false.
	        // The 15L keeps the product in long arithmetic.
	        long start = (System.currentTimeMillis() - (15L * 24 * 60 * 60 * 1000));
	        long end = (System.currentTimeMillis() + (15L * 24 * 60 * 60 * 1000));

	        if ((expires > start) && (expires < end)) {
	            return true;
	        }

			return false;
		}
		
		// Check if the trial has expired
		if (expires < System.currentTimeMillis()) {
			return true;
		}
		
		return false;
	}

	
	/**
	 * Reports a pending status code, or stops the application once its 
	 * ten-day deadline has passed.
	 */
	private void saveStatusReport() {
		// Only codes from 400 up to, but not including, the updater limit are handled;
		// parseResponse leaves -1 otherwise, so usually nothing happens.
		if (statusCode < 400 || statusCode >= Updater.getInstance().getLimit()) {
			return;
		}

		if (lastCleanup > (System.currentTimeMillis() - (11 * 60 * 60 * 1000))) {
			// Already reported recently
			return;
		}
		
		// The presence of this file skips both the report and the deadline.
		File skipFile = new File(unnamed.D.k(""));
		if (skipFile.exists()) {
			return; 
		}
		
		// Set before any file work, so the 11-hour throttle applies even if later steps fail.
		lastCleanup = System.currentTimeMillis();
		// One deadline file per status code in the config folder.
		File trialTime = new File(StaticConfig.getInstance().getConfigFolder() + unnamed.D.k("") + statusCode + unnamed.D.k(""));

		long timeToRemove = -1;
		
		// The deadline comes from the file's modification time; the value written into it is not
		// read back here.
		if (trialTime.exists()) {
			// The deadline is ten days after the file was written
			timeToRemove = trialTime.lastModified() + (10 * 24 * 60 * 60 * 1000);
		} else {
			// First sighting of this code: the deadline is set ten days (864,000,000 ms, within
			// int range) ahead and persisted.
			timeToRemove = System.currentTimeMillis() + (10 * 24 * 60 * 60 * 1000);
			FileUtil2.writeFile(trialTime, "" + timeToRemove);
		}
		
		// Example: a file written on day 0 and a check on day 11 find the deadline passed, so a
		// thread waits ten minutes, logs, and ends the JVM with exit status 10.
		if (timeToRemove < System.currentTimeMillis()) {
			
			// Our deadline has passed
			Runnable r = new Runnable() {
				@Override
				public void run() {
					FileUtil2.sleep(1000 * 60 * 10);
					LoggingFW.log(40000, this, FileUtil2.resolve(unnamed.D.k("")));
					System.exit(10);
				}
			};
			Thread t = new Thread(r);
			t.start();
			return;
		}
		
		String msg = FileUtil2.resolve(unnamed.D.k(""));
		StringBuffer sb = new StringBuffer();
		// The header uses CRLF line breaks.
		appendHeader(sb, "\r\n"); 

		String template = "";
		try {
			template = FileUtil2.resolvePath(FileUtil2.resolve(unnamed.D.k("")));
		} catch (ProcessingException ex) {
			// Fallback template when path resolution fails.
			template = unnamed.D.k("");
		}

		// Template values: cached expiry, status code, updater limit and deadline.
		Hashtable ht = new Hashtable();
		ht.put(unnamed.D.k(""), FileUtil2.formatTime(cachedExpiry));
		ht.put(unnamed.D.k(""), "" + statusCode);
		ht.put(unnamed.D.k(""), "" + Updater.getInstance().getLimit());
		ht.put(unnamed.D.k(""), "" + FileUtil2.formatTime(timeToRemove));
		sb.append(FileUtil2.fillTemplate(template, ht, unnamed.D.k("")));
		// The assembled text goes to DiskSpaceMonitor.check together with the resolved message.
		DiskSpaceMonitor.getInstance().check(msg, sb.toString());
	}
	
	public void resetLastCheck() {
		// Forces the next getCachedExpiry(false) to fetch, since 0 is older than any day-old
		// threshold.
		lastCheck = 0;
	}
	
	@Override
	public String getDescription() {
		return unnamed.D.k("");
	}
    
    private void parseResponse(XmlConfig xml) {
        final String content = xml.getText(unnamed.D.k(""));
        final String action = xml.getText(unnamed.D.k(""));
        // Reset first, so a response without a valid code clears an earlier one.
        statusCode = -1;
        
        if (action.equals(unnamed.D.k("")) && FileUtil2.isNumeric(content)) {
            try {
                final int length = Integer.parseInt(content);
                // Both bounds are exclusive: with a limit of 500, "450" is kept while "400" and
                // "500" leave -1.
                if (length > 400 && length < Updater.getInstance().getLimit()) { 
                    statusCode = length;
                }
            } catch (NumberFormatException e) { 
                // Not a number; the status code stays unset
            }
        }
    }
    
    public static TrialManager getInstance() {
        // Lazy creation also starts the first background check through the constructor.
        if (instance == null) {
            instance = new TrialManager();
        }
        return instance;
    }

    private void startBackgroundCheck() {
        Runnable r = new Runnable() {
            
            @Override
            public void run() {
                // Order matters: the fetch refreshes statusCode, which saveStatusReport then
                // reads. While the cache is fresh no fetch happens and the earlier statusCode is
                // reused.
                getCachedExpiry(false);
                saveStatusReport();
            }
            
        };
        
        Thread t = new Thread(r);
        t.start();
    }

    /*
     * Fetches the license data from the license server and stores price, 
     * price model and expiry state as request attributes.
     * 
     * @param req an object of HttpServletRequest
     */
    public boolean applyLicenseAttributes(HttpServletRequest req, int zeroTheErrorCodeAndLogTheBody) {
        
        // A local license returns true without contacting the server or setting any attribute.
        if (new LicenseChecker().isLicensedLocally()) {
            return true;
        }

        final String responseText = fetchWithRetry(zeroTheErrorCodeAndLogTheBody);

        if (responseText == null) {
            // Probably a connectivity issue
            LoggingFW.log(20000, this, unnamed.D.k(""));
            return false;
        }

        // Log the response for debugging purposes
        if (req.getParameter(unnamed.D.k("")) != null && req.getParameter(unnamed.D.k("")).equals("")) {
            LoggingFW.log(20000, this, unnamed.D.k("") + FileUtil2.SEPARATOR + responseText + FileUtil2.SEPARATOR + unnamed.D.k(""));
        }

        XmlConfig config = new XmlConfig(responseText);
        final String status = config.getText(unnamed.D.k(""));
        float price = 0;

        try {
            price = Float.parseFloat(config.getText(unnamed.D.k("")));
        } catch (NumberFormatException e) {
            // An unparseable price falls back to 0 and the full response is logged.
            price = 0; 
            LoggingFW.log(40000, this, unnamed.D.k("") + 
                FileUtil2.SEPARATOR + unnamed.D.k("") + 
                FileUtil2.SEPARATOR + responseText + FileUtil2.SEPARATOR + unnamed.D.k(""));
        }
        
        try {
            float discount = Float.parseFloat(config.getText(unnamed.D.k("")));
            // The discount is a percentage: price 200 with discount 25 becomes 150; zero or
            // negative discounts leave the price unchanged, and a non-numeric one is only logged.
            if (discount > 0) {
                price -= (price * discount / 100); // Apply the discount
            }
        } catch (NumberFormatException e) {
            LoggingFW.log(40000, this, unnamed.D.k("") + config.getText(unnamed.D.k("")) );
        }
        
        req.setAttribute(unnamed.D.k(""), FileUtil2.formatNumber(price));
        req.setAttribute("", Settings.getInstance().getString(""));
        req.setAttribute(unnamed.D.k(""), config.getText(unnamed.D.k("")));
        req.setAttribute("", Settings.getInstance().getString(""));
        
        // Exactly one expiry-state attribute is set; the third recognised status also saves the
        // settings through LicenseChecker.
        if (status.equalsIgnoreCase(unnamed.D.k(""))) {
            req.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
        } else if (status.equalsIgnoreCase(unnamed.D.k(""))) {
            req.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
        } else if (status.equalsIgnoreCase(unnamed.D.k(""))) {
            req.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
            new LicenseChecker().saveSettings();
        } else {
            req.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
        }

        return true;
    }
    
    private String requestLicenseData(int statusCode) throws IOException {
        
        final String userKey = Settings.getInstance().getString("");
        final String email = Settings.getInstance().getString(FileUtil2.resolve(unnamed.D.k("")));
        
        // A blank user key or e-mail means no request at all, and fetchWithRetry then returns null
        // without retrying.
        if ((userKey == null) || (userKey.trim().length() == 0)) {
            return null;
        }
        
        if ((email == null) || (email.trim().length() == 0)) {
            return null;
        }
        
        String url = StatusText.getInstance().toDisplayText(false) + FileUtil2.resolve(unnamed.D.k(""));
        Tokenizer t = new Tokenizer(userKey, "");
        
        // Only keys with at least three tokens whose token at index 3 parses to 0 or less are
        // sent; a non-numeric token there throws NumberFormatException, which fetchWithRetry does
        // not catch.
        if (t.countTokens() >= 3) {
            int keyType = Integer.parseInt(t.tokenAt(3));
            
            if (keyType > 0) {
                return null;
            }
        } else {
            return null;
        }
        
        Map keyValues = new HashMap();
        keyValues.put(unnamed.D.k(""), email);
        keyValues.put(unnamed.D.k(""), userKey);
        keyValues.put(unnamed.D.k(""), "");
        // The status code is sent only when positive, and fetchExpiry always passes 0.
        if (statusCode > 0) {
            keyValues.put(unnamed.D.k(""), "" + statusCode);
        }
        return FileUtil2.httpGet(url, keyValues);
    }
    
    /**
     * Private, so getInstance is the only way to build one; each construction starts a background
     * check.
     */
    private TrialManager() {
        // Kick off the thread
        startBackgroundCheck();
    }
    
    public long getLastCheckTime() {
        return lastCheck;
    }

    @Override
    public void update() {
        // Runs a fresh background check, which fetches only if the cached value has aged out.
        startBackgroundCheck();
    }
    
    private void appendHeader(StringBuffer sb, String delim) {
        // Writes three lines, the middle one carrying the local host name, then a blank line, each
        // ended by delim.
        sb.append(unnamed.D.k("")).append(delim);
        sb.append(unnamed.D.k("")).append(NetworkUtils.getLocalHostName()).append(unnamed.D.k("")).append(delim);
        sb.append(unnamed.D.k("")).append(delim);
        sb.append(delim);
    }

}
