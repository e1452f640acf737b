/*
 * Registers a serial key for a company and stores it in Settings. execute sends requests with a
 * matching action to validateManualCode and all others to submitRegistration. submitRegistration
 * checks the key, rejects expired ones, then either accepts it locally or asks a live host and, on
 * -20, a second host through requestActivation. Success goes to saveRegistration and revocation
 * goes to a revoke page. If neither host answers, the user goes to manual entry with a locally
 * generated code.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.util.BitMask;
import com.velronia.util.FileUtils;
import com.velronia.util.LicenseCodec;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.web.HttpClient;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license.LicenseManager;
import com.velronia.wefmanager.license2.LicenseChecker;

import unnamed.StringDecoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Registers a serial key, either through the registration server or with a
 * registration code entered manually by the user.
 */
public class SerialRegistrationPage extends BaseDiagnosticServlet {

    /**
     * PREV_DATE serves both as the XML element read from the server reply and as the request
     * attribute that holds the previous registration date.
     */
    private static final String PREV_DATE = "prevDate";
    private static final String REG_SERIAL_MANUAL_PAGE = "RegSerialManual.jsp";
    private static final String REG_SERIAL_REVOKE_PAGE = "RegSerialRevoke.jsp";
	private static final String EMPTY_VALUE2 = "";
	private static final String REG_CODE = "regCode";

	public void submitRegistration() {
        
        String serial, company, maxUsers;
        
        // Read the variables from the input parameters
        company = request.getParameter("company");
        serial  = request.getParameter("");

        if (company == null) {
    		redirectTo(StringDecoder.decode(""));
    		return;
    	}
        
        maxUsers = request.getParameter("");
        
        // A missing user count becomes 0, and a non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        if (maxUsers == null) {
        	maxUsers = "0";
        }

        int mu = Integer.parseInt(maxUsers);
        LicenseChecker checker = new LicenseChecker();

        //
        // Verify validity of Serial Key with regards to company name
        //
        int x = checker.checkKey(serial, company, mu);
        
        // A checkKey result of 0 rejects the key; only results 2 and 3 can lead to a server
        // request below.
        if (x == 0) {
           	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            redirectTo(StringDecoder.decode(""));
            return;
        }
        

        //
        // Verify whether the key has expired.
        //
        long ts2 = checker.getKeyTimestamp(serial, true);
        // A timestamp of 0 or less skips the expiry check, while a positive timestamp in the past
        // rejects the key.
        if (ts2 > 0) {
	        if (ts2 < System.currentTimeMillis()) {
	        	request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	            redirectTo(StringDecoder.decode(""));
	            return;
	        }            	
        }

        
        boolean isHostReady = request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals("1");
        
        boolean isTest = System.getProperty(StringDecoder.decode(""), "false").equals(StringDecoder.decode(""));

        //
        // Attempt to register
        //
        int returnValue;
        // Check results other than 2 or 3, date keys and fallback keys all bypass the server and
        // count as registered, as does the test-mode system property.
        if (x != 2 && x != 3 || checker.isValidDateKey(serial) || checker.isFallbackKeyUsed()) {
			isTest = true;
		}

		if (isTest) {
			returnValue = 1;
		} else {
			// Try the live server first; if it can't be reached, go for the test server
			returnValue = requestActivation(true, company, serial, isHostReady);

			// -20 marks an unreachable server or an unreadable reply, so the second host is tried
			// only then.
			if (returnValue == -20) {
				returnValue = requestActivation(false, company, serial, isHostReady);
			}
		}

        if (returnValue == 1) {
        	saveRegistration(company, serial, mu);
        	return;
        } else if (returnValue == 2) {
        	redirectTo(REG_SERIAL_REVOKE_PAGE);
        	return;
        } else if (returnValue == -20) {
        	
            // When both hosts fail, a registration code is built locally from company and serial
            // and shown on the manual entry page.
            LicenseCodec generator = new LicenseCodec();
            
        	String regCode = generator.createLicense(company, serial, 0, 2, true);
            request.setAttribute(StringDecoder.decode(""), regCode);
            redirectTo(REG_SERIAL_MANUAL_PAGE);
            return;
        }
        //
        // Log and show error
        //
    	LoggingFW.log(40000, this, StringDecoder.decode("") + returnValue);
    	showError();
    	
    }

	private void saveRegistration(String company, String serial, int mu) {
		try {
			LicenseManager licManager = new LicenseManager();
	    	long flags = Settings.getInstance().getLong("flags", 0L);	    	

			// Only type 2 licenses update the flags setting: mask 8 is cleared for a user count of
			// 0 and set otherwise.
			if (licManager.getLicenseType() == 2) {
		    	if (mu == 0) {
		    		flags = BitMask.clearLongBits(flags, 8L);
		    	} else {
		    		flags = BitMask.setLongBits(flags, 8L);
		    	}
				Settings.getInstance().setOrDefine("flags", "" + flags, (short) 2);
			}

            Settings.getInstance().setOrDefine("company", company, (short) 1);
        	Settings.getInstance().setOrDefine("", serial, (short) 1);
            Settings.getInstance().setOrDefine("userCount", "" + mu, (short) 2);
            // All values are defined before a single save, and LicenseLimits reloads afterwards so
            // the new limits apply before the forward.
            Settings.getInstance().save();
            
            LicenseLimits.getInstance().loadSettings();
            
            dispatcher.setAndForward(StringDecoder.decode(""), request, response);
		} catch (InvalidInputException e) {
        	LoggingFW.log(40000, this, e.getMessage());
        	showError();
            return;
		}
	}

	/**
	 * Requests activation of the key from the registration server.
	 */
	private int requestActivation(boolean isLive, String company, String serial, boolean isHostReady) {
		
		int iRetVal = 0;
		
		boolean force = isHostReady;
		

		String hostName;
		if (isLive) {
			hostName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			hostName = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		// The timeout starts at 10000 ms. A host with a fixed prefix gets 10000 * 60 * 6 = 3600000
		// ms, which is one hour.
		int timeoutInMilli = 10000; // 10 seconds
		if(hostName.startsWith(StringDecoder.decode(""))){
			timeoutInMilli = timeoutInMilli * 60 * 6; // 1 hour
		}

		LicenseCodec generator = new LicenseCodec();
    	String regCode = generator.createLicense(company, serial, 0, 2, true);
		
		
		
        HttpClient httpClient;
		try {
			httpClient = new HttpClient();

	        Map<String, String> parms = new HashMap<String, String>();
	        parms.put(StringDecoder.decode(""), regCode);
	        // force comes from the host-ready request parameter; when force is false, the second
	        // parameter is sent as "1".
	        parms.put(StringDecoder.decode(""), force ? StringDecoder.decode("") : "1");
	        
	        String postedHTML = httpClient.readText(hostName, parms, "UTF-8", timeoutInMilli);
	        
	        XmlConfig retVal = new XmlConfig(postedHTML);
	        
	        // A missing or non-numeric status becomes -20, the same value used for IO failures, so
	        // the caller then tries the other host or the manual path.
	        iRetVal = FileUtils.toIntOrDefault(retVal.getText("status"), -20);
	        
	        // Status 2 fills the attributes for the revoke page; a previous date that is not a
	        // positive number is shown as Unknown.
	        if(iRetVal == 2){
	        	String pD = retVal.getText(PREV_DATE);
	        	String dt = retVal.getText("");

	        	long ts = FileUtils.parseLongOrDefault(pD, -1);
	        	if(ts >  0){
		        	request.setAttribute(PREV_DATE, FileUtils.formatDate(ts));
	        	} else {
		        	request.setAttribute(PREV_DATE, "Unknown");
	        	}
	        	
	        	request.setAttribute("", dt);
	        	request.setAttribute("", serial);
	        	request.setAttribute(StringDecoder.decode(""), company);
	        	
	        	return iRetVal;
	        }
	        
	        if(iRetVal == 1){
	        	String x_regCode = retVal.getText(REG_CODE);
	            request.setAttribute(REG_CODE, x_regCode);
	        }
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			iRetVal = -20;
		}		
		
		return iRetVal;
	}


	@Override
	public boolean execute(){
		// Check what action needs to be done and do the action
		
        String action_reg   = request.getParameter(StringDecoder.decode(""));
        
		if(action_reg != null && action_reg.equals(StringDecoder.decode(""))){
			 validateManualCode();
		} else {
			submitRegistration();
		}

		return true;
	}
	
	
    /**
     * Validates a registration code entered manually by the user.
     */
    private void validateManualCode() {

        LicenseCodec generator = new LicenseCodec();
        String userCodeEntered  = request.getParameter(StringDecoder.decode(""));
        String currentRegCode = request.getParameter(REG_CODE);

        // The expected code is parsed before the empty check, so a missing or non-numeric value
        // throws NumberFormatException.
        int iCurrentRegCode = Integer.parseInt(currentRegCode);

    	if(userCodeEntered == null || userCodeEntered.isEmpty()) {
    		request.setAttribute("errorMsg", StringDecoder.decode(""));
    		redirectTo(REG_SERIAL_MANUAL_PAGE);
            return;
    	}
        
        

		StringBuffer company = new StringBuffer();
		StringBuffer serial = new StringBuffer();
		StringBuffer userCount = new StringBuffer();
		StringBuffer flags = new StringBuffer();
		StringBuffer productType = new StringBuffer();
        // parseLicense fills the five buffers from the entered code and returns 1 on success; any
        // other result sends the user back to manual entry.
        int x = generator.parseLicense(userCodeEntered , company, serial, productType, userCount, flags);

        //
        // Couldn't extract serial number from product key
        //
        if (x != 1) {
        	LoggingFW.log(40000, this, StringDecoder.decode(""));
            request.setAttribute("errorMsg", StringDecoder.decode(""));
            redirectTo(REG_SERIAL_MANUAL_PAGE);
            return;
        }

    	


		// The expected value is the hashCode of company, serial, product type and a fixed suffix
		// joined together, then made non-negative; for example, a hash of -123 becomes 123.
		int regCode = new StringBuilder()
				.append(company.toString())
				.append(serial.toString())
				.append(productType.toString())
				.append(StringDecoder.decode("")).toString().hashCode();

        if (regCode < 0) {
        	regCode = regCode * (-1); // Take absolute value
        }
        

		//
		// Register the user 
		//
		if (iCurrentRegCode == regCode) {
	    	// A match saves the registration with the user count parsed from the entered code; a
	    	// mismatch returns the user to the manual page with an error.
	    	saveRegistration(company.toString(), serial.toString(), Integer.parseInt(userCount.toString()));
		} else {
			//
			// Go back to manual entry page
			//
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			redirectTo(REG_SERIAL_MANUAL_PAGE);
		}
    	
        
    }

}
