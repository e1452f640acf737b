/*
 * Dispatches diagnostic and administration actions chosen by one request parameter. process first
 * runs the base class's permission-level step, then compares the parameter case-insensitively
 * against a chain of option names and calls the first matching private handler, falling back to
 * applySettings when nothing matches or the parameter is absent. Each handler reads its own
 * request parameters and builds text from headers, settings, license data, files or server info.
 * Each one ends, directly or through another handler, by calling setAlertAndRedirect, redirectTo
 * or forwardWithoutParams. The permission flags are bits of one long setting, read by
 * showPermissions and rewritten by changePermissions, which then shows them again.
 */
package com.velronia.wefmanager.actions;

import static unnamed.StringDecoder.decode;

import com.velronia.extractor.exceptions.RequestFailedException;
import com.velronia.common.errors.SettingsException;
import com.velronia.extractor.tests.AuditLog;
import com.velronia.util.AddressFilter;
import com.velronia.util.BitMask;
import com.velronia.util.FileUtils;
import com.velronia.util.SettingsStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.license2.LicenseStore;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.util.AutoUpdater;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.catalina.util.ServerInfo;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Diagnostic actions, selected by a request parameter.
 */

public class DiagnosticServlet extends BaseDiagnosticServlet {

    /**
     * Walks every header name in the request and appends the name and value between decoded
     * separators, giving one entry per header name; for a repeated header only the value getHeader
     * returns, the first one, is shown.
     */
    private void dumpRequestHeaders2() {
        StringBuffer buf = new StringBuffer();

        Enumeration theHeaderNames = null;
        for (theHeaderNames = request.getHeaderNames(); theHeaderNames.hasMoreElements();) {
            String r1 = (String) theHeaderNames.nextElement();
            String r2 = request.getHeader(r1);
            buf.append(decode("")).append(r1).append(decode("")).append(r2).append(decode(""));
        }

        // The whole header dump goes to setAlertAndRedirect as a single string.
        setAlertAndRedirect(decode(""), buf.toString());

    }

    /**
		 * Stores a description of the posted parameter, its length and encoding
		 * as a request attribute.
		 */
    private void saveRequestParameters() {
        String strBody = request.getParameter(decode(""));

        // A missing parameter skips only the description attribute; the two attributes below and
        // the redirect still happen.
        if (strBody != null) {
            // The description holds the raw value, its length in UTF-16 chars, its entity-escaped
            // form and the request's character encoding, which is null, and is appended as the
            // text null, when the client declared none.
            StringBuilder sb = new StringBuilder();

            // Serialize
            sb.append(decode(""))
                    .append(strBody) //
                    .append(decode("")) //
                    .append(strBody.length()).append(decode("")) //
                    .append(FileUtils.escapeEntities(strBody)).append(decode("")) //
                    .append(request.getCharacterEncoding());

            request.setAttribute(decode(""), sb.toString());
        }
        
        // These attributes are set whether or not the body parameter was present.
        request.setAttribute(decode(""), decode(""));
        request.setAttribute(decode(""), decode(""));

        // Redirect
        redirectTo(decode(""));
    }

    /**
     * Sends an update notification and then hands over to applySettings, so a name/value pair in
     * the same request is also applied and the request ends with that method's redirect.
     */
    private void checkForUpdates() {
        // Only the presence of this parameter matters: any value, even an empty one, passes true,
        // and absence passes false.
        String strOption = request.getParameter(decode(""));
        AutoUpdater.getInstance().sendNotificationForUpdate(strOption != null);
               
        // Apply any new settings
        applySettings();        
    }

    /**
	  * Test connection to remote server
	  */
    private void runConnectionTest() {
        String urlTarget = request.getParameter(decode(""));

        // Without a target the action stops after the alert, and no connection attempt is made.
        if (urlTarget == null) {
            setAlertAndRedirect(decode(""), decode(""));
            return;
        }

        // Make the call
        try {
            // The text returned by FileUtils.testConnection, called here with the argument 10000,
            // is forwarded as the response.
            forwardWithoutParams(FileUtils.testConnection(urlTarget, 10000));
        } catch (RequestFailedException e) {
            // A RequestFailedException becomes an alert carrying its message instead of
            // propagating; other exceptions are not caught here.
            setAlertAndRedirect(decode(""), e.getMessage());
        }
    }

    /**
     * Builds the text for one flag: BitMask.hasAllLongBits picks one of two decoded forms, each
     * embedding the flag's number, so flag 16 gets the first form when the setting has that bit
     * and the second form otherwise.
     */
    private String formatPermissionFlag(long longSettings, int flag) {
        StringBuilder result = new StringBuilder();
        if (BitMask.hasAllLongBits(longSettings, flag)) {
        	result.append(decode(""))
        			.append(flag).append(decode(""))
        			.append(decode(""));
        } else {
        	result.append(decode(""))
        			.append(flag).append(decode("")) //
        			.append(decode(""));
        }
        
        return result.toString();        
    }    

    /**
     * Reports Tomcat's ServerInfo values (server info, build and number) on three CRLF-separated
     * lines and forwards the text.
     */
    private void showServerInfo() {
        StringBuilder aa = new StringBuilder();
        aa.append(ServerInfo.getServerInfo()).append("\r\n") //
          .append(decode("")).append(ServerInfo.getServerBuilt()).append("\r\n") //
          .append(decode("")).append(ServerInfo.getServerNumber());
        
        forwardWithoutParams(aa.toString().toString());
    }

    private void showLicense() {
        String strLicense = request.getParameter(decode(""));

        // With no license parameter, the method sets two attributes and redirects instead of
        // parsing.
        if (strLicense == null) {
            request.setAttribute(decode(""), decode(""));
            request.setAttribute(decode(""), decode(""));
            redirectTo(decode(""));
            return;
        }

        // Make the call
        try {
            // Parsed output is forwarded as is; on a RequestFailedException, a decoded prefix plus
            // the exception message is forwarded instead, so both outcomes reach the client the
            // same way.
            forwardWithoutParams(FileUtils.parseLicense(strLicense));
        } catch (RequestFailedException e) {
            forwardWithoutParams(decode("") + e.getMessage());
        }
    }

    private void refreshLicense() {
    	String strLicense = request.getParameter(decode(""));
    	// A given value is passed on before refreshing
    	if (strLicense != null) {
    		AuditLog.getInstance().setLicenseText(strLicense);
    	}
        
    	// Refresh
    	boolean bKeepStrongEncryption = request.getParameter(decode("")) != null;
    	// The presence of the second parameter, whatever its value, sets the flag passed to
    	// refresh, and the message refresh returns becomes the alert text.
    	String strMsg = AuditLog.getInstance().refresh(bKeepStrongEncryption);
        setAlertAndRedirect(decode(""), strMsg);        
    }

    /**
     * Builds the alert text from optional tag name and tag value parts followed by a file's
     * contents; each part is added only when its parameter is present, so with neither parameter
     * only the file text or the fallback remains.
     */
    private void showConfigFile() {
        StringBuffer sbFilter = new StringBuffer();
        String strTagName = request.getParameter(decode(""));
        String strTagValue = request.getParameter(decode(""));
        if (strTagName != null) {
            sbFilter.append(decode("")).append(strTagName).append(decode(""));
        }

        if (strTagValue != null) {
            sbFilter.append(decode("")).append(strTagValue).append(decode(""));
        }

        // The file name is resolved against ServerConfig's home directory path.
        File f = new File(ServerConfig.getInstance().getHomeDirPath(), decode(""));
        if (f.exists()) {
            try {
                sbFilter.append(FileUtils.readFileToString(f));
            } catch (IOException e) {
                // A read failure is only logged at level 40000, and the alert is still sent with
                // the parts gathered so far.
                LoggingFW.log(40000, this, decode("") + e.getMessage());
            }
        } else {
            // When the file does not exist, seven decoded fragments are appended in place of its
            // contents.
            sbFilter.append(decode(""));
            sbFilter.append(decode(""));
            sbFilter.append(decode(""));
            sbFilter.append(decode(""));
            sbFilter.append(decode(""));
            sbFilter.append(decode(""));
            sbFilter.append(decode(""));
        }

        setAlertAndRedirect(decode(""), sbFilter.toString());
    }

    /**
     * Reads the long setting, defaulting to 0, and formats each of the bits 1, 2, 4, 8, 16, 32 and
     * 64 through formatPermissionFlag. It adds the user limit from LicenseLimits and fills a
     * decoded template with these eight values, keyed by decoded names.
     */
    private void showPermissions() {
        StringBuffer sbFilter = new StringBuffer();
        long longSettings = Settings.getInstance().getLong("", 0L);
        
        Map<String,String> t = new HashMap<String,String>();
        t.put(decode(""), formatPermissionFlag(longSettings, 4));
        t.put(decode(""), formatPermissionFlag(longSettings, 1));
        t.put(decode(""), formatPermissionFlag(longSettings, 16));
        t.put(decode(""), formatPermissionFlag(longSettings, 2));
        t.put(decode(""), formatPermissionFlag(longSettings, 8));
        t.put(decode(""), formatPermissionFlag(longSettings, 32));
        t.put(decode(""), formatPermissionFlag(longSettings, 64));
        // The user limit becomes text by concatenation with an empty string.
        t.put(decode(""), LicenseLimits.getInstance().getUserLimit()+"");
        
        
        // The filled template is the whole alert text.
        sbFilter.append(FileUtils.fillTemplate(t, decode("")));
        setAlertAndRedirect(decode(""), sbFilter.toString());
    }
    
    private void showPendingMessages() {
    	final String SERVER_REG = decode("");
    	// The decoded entry is added to the AddressFilter singleton before the list is read, and
    	// each entry of that list is then written on its own CRLF-terminated line.
    	AddressFilter.getInstance().addEntry(SERVER_REG);
    	List<String> lst = AddressFilter.getInstance().getEntries(true);
		StringBuffer sb = new StringBuffer();
		for (Iterator<String> iterator = lst.iterator(); iterator.hasNext();) {
			String str = (String) iterator.next();
			sb.append(str).append("\r\n");
		}
		forwardWithoutParams(sb.toString());
    }
    
    /**
     * Sets or clears the requested permission bit and stores the result
     */
    private void changePermissions() {
    	// Any Throwable in this block ends in an alert naming the exception class. That includes a
    	// NumberFormatException from a missing or non-numeric type and a NullPointerException from
    	// a missing checked parameter.
    	try {
    		int type = Integer.parseInt(request.getParameter(decode("")));
    		String checked = request.getParameter(decode(""));
    		
    		// Result of function call
    		long lResult = -1;
    		
    		boolean isChecked = checked.equals(""); 
    		long longSettings = Settings.getInstance().getLong("", 0L);
    		// Only types 1, 2, 4, 8, 16, 32 and 64, the same flags showPermissions reports, are
    		// accepted; any other number, for example 3, gets an alert and returns without saving.
    		if (type == 4) {
    			if (isChecked ) {
    				longSettings = BitMask.setLongBits(longSettings, 4L);
    			} else {
    				longSettings = BitMask.clearLongBits(longSettings, 4L);
    			}
    			lResult = longSettings;
    		} else if (type == 1) {
    			if (isChecked ) {
    				longSettings = BitMask.setLongBits(longSettings, 1L);
    			} else {
    				longSettings = BitMask.clearLongBits(longSettings, 1L);
    			}
    			lResult = longSettings;
    		} else if (type == 16) {
    			if (isChecked ) {
    				longSettings = BitMask.setLongBits(longSettings, 16L);
    			} else {
    				longSettings = BitMask.clearLongBits(longSettings, 16L);
    			}
    			lResult = longSettings;
    		} else if (type == 2) {
    			if (isChecked ) {
    				longSettings = BitMask.setLongBits(longSettings, 2L);
    			} else {
    				longSettings = BitMask.clearLongBits(longSettings, 2L);
    			}
    			lResult = longSettings;
    		} else if (type == 8) {
    			if (isChecked ) {
    				longSettings = BitMask.setLongBits(longSettings, 8L);
    			} else {
    				longSettings = BitMask.clearLongBits(longSettings, 8L);
    			}
    			lResult = longSettings;
    		} else if (type == 32) {
    			if (isChecked ) {
    				longSettings = BitMask.setLongBits(longSettings, 32L);
    			} else {
    				longSettings = BitMask.clearLongBits(longSettings, 32L);
    			}
    			lResult = longSettings;
    		} else if (type == 64) {
    			if (isChecked ) {
    				longSettings = BitMask.setLongBits(longSettings, 64L);
    			} else {
    				longSettings = BitMask.clearLongBits(longSettings, 64L);
    			}
    			lResult = longSettings;
    		} else {
        		setAlertAndRedirect(decode(""), decode(""));
        		return;    			
    		}
    		
    		if (lResult > -1) {
                try {
                    // The updated setting is stored as decimal text with the short argument 2 and
                    // then saved. A SettingsException is logged, reported in an alert and returns
                    // before the permission view.
                    Settings.getInstance().setOrDefine("", longSettings + "", (short) 2);
                    Settings.getInstance().save();
                } catch (SettingsException e) {
                    LoggingFW.log(40000, this, decode("") + e.getMessage());
                    setAlertAndRedirect(decode(""), decode("") + e.getMessage());
                    return;
                }
    		}
    		
    		// On success, showPermissions re-reads the setting just stored, so the response shows
    		// the changed bit.
    		showPermissions();
    		
    	} catch (Throwable t) {
    		setAlertAndRedirect(decode(""), t.getClass().getName() + decode(""));    		
    	}
    }

    private void showAccountInfo() {
		StringBuffer aa = new StringBuffer();
		// A boolean setting chooses between the license details from LicenseStore (encryption key,
		// host name and formatted creation date) and a single decoded fallback text.
		if (Settings.getInstance().getBoolean("")) {
			aa.append(decode("")).append(LicenseStore.getInstance().getEncryptionKey()).append(decode(""));
			aa.append(decode("")).append(LicenseStore.getInstance().getHostName()).append(decode(""));
			aa.append(decode("")).append(FileUtils.formatDate(LicenseStore.getInstance().getCreationDate()));
		} else {
			aa.append(decode(""));	
		}
		setAlertAndRedirect(decode(""), aa.toString());
    }

    
	@Override
	public boolean process() {
        // The base step always returns true and only may set an attribute, so its result is not
        // checked here.
        super.process();

        // The options are tested in order, and only the first case-insensitive match runs.
        String strOption = request.getParameter(decode(""));
        if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            refreshLicense();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            runConnectionTest();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            showConfigFile();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(""))) {
            showPermissions();        
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            changePermissions();                    
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            setLoggerLevel();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            showAccountInfo();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            dumpRequestHeaders2();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            showServerInfo();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            showPendingMessages();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            saveRequestParameters();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
            showLicense();
        } else if ((strOption != null) && (strOption.equalsIgnoreCase(decode("")))) {
        	checkForUpdates();
        } else {
            // Any unmatched option, and a request with no option at all, applies settings and
            // redirects.
            applySettings();
        }

        // process returns true whichever branch ran.
        return true;
    }
    
    private void applySettings() {
        String strName = request.getParameter(decode(""));
        String strValue = request.getParameter(decode(""));

        // A system property is set only when the name is non-empty and a value parameter exists;
        // an empty value is still set.
        if ((strName != null) && (strName.length() > 0)) {
            if (strValue != null) {
                // System.setProperty changes the property for the whole JVM, not just for this
                // request.
                System.setProperty(strName, strValue);
            }
        }

        // The settings reload runs on every call, even when no property was set.
        new SettingsStore().reloadIfModified();

        redirectTo(decode(""));
    }
    
    /**
     * Sets the logger level for a given class
     */
    private void setLoggerLevel() {
    	String strLoggerName = request.getParameter(decode(""));
        if (strLoggerName == null) {
            setAlertAndRedirect(decode(""), decode(""));            
            return;
        } 
        
        // log4j's getLogger creates the logger when none exists under that name, so any name is
        // accepted, and its level is always set to DEBUG.
        Logger log = Logger.getLogger(strLoggerName);
        log.setLevel(Level.DEBUG);


        setAlertAndRedirect(decode(""), decode(""));
    }
}
