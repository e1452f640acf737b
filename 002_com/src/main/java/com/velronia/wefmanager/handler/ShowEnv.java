package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.guard.RequestGuard;
import com.velronia.commons.util.PropertiesFile;
import com.velronia.commons.util.HostFilterList;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.BitUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.server.UserFileResolver;
import com.velronia.wefmanager.util.ConnectionStats;
import com.velronia.wefmanager.util.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.catalina.util.ServerInfo;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.StringDecoder;

/**
 * <p>
 * Handler for the debugging and environment pages. Shows settings, log and
 * config file content, license flags and request information, and allows a
 * few debugging settings to be changed.
 * </p>
 *
 */
public class ShowEnv extends SynaManHandler {

	/**
	 * Shows the tail of the requested log file.
	 */
	private void showLogContent() {
		String i_filePath;

		// the file path is required
		if ((i_filePath = request.getParameter( StringDecoder.decode( ""))) == null) {
			displayError( StringDecoder.decode( ""), StringDecoder.decode( ""));
			return;
		}

		try {
			// only a file inside the folder of the server's log file
			File logFolder = new File( StaticConfig.getInstance().getLogFileName()).getAbsoluteFile().getParentFile();
			if (!UserFileResolver.isInsideFolder( logFolder, new File( i_filePath))) {
				throw new VelroniaException( i_filePath);
			}
			displayText( FileUtil2.readTail(i_filePath,10000));


		} catch (VelroniaException e) {
			displayError( StringDecoder.decode( ""), e.getMessage());
		}
	}

 
	/**
	 * Response to the user clicking the connection statistics feature on and off.
	 */
	private void applyToggle() {
		String onOff = request.getParameter(StringDecoder.decode( ""));
		boolean debugOn = (onOff != null);

		ConnectionStats.getInstance().setEnabled( debugOn);
		applySettings();  // this will take us back to the page
	}

	/**
	 * Shows the content of the requested resource, or redisplays the page
	 * when no resource is given.
	 */
	private void showDetails() {
		String i_filePath = null;

		// If no resource name is passed around, we redisplay the page
		// using the request attributes.
		if ((i_filePath = request.getParameter( StringDecoder.decode( ""))) == null) {
			request.setAttribute( StringDecoder.decode( ""),StringDecoder.decode( ""));
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));
			dispatchToJsp( StringDecoder.decode( ""));
			return;
		}

		try {
			// only a file inside the program's folder
			if (!UserFileResolver.isInsideFolder( new File( "."), new File( i_filePath))) {
				throw new VelroniaException( i_filePath);
			}
			displayText( FileUtil2.readFileContent( i_filePath));
		} catch (VelroniaException e) {
			displayText( StringDecoder.decode( "") + e.getMessage());
		}

	}

	/**
	 * force log4j level to debug for a certain class we are interested in debugging.
	 */
	private void setLoggerLevelDebug() {
		String i_logger;

		// the logger name is required
		if ((i_logger = request.getParameter( StringDecoder.decode( ""))) == null) {
			displayError( StringDecoder.decode( ""),
				       StringDecoder.decode( ""));
			return;
		}

		Logger.getLogger( i_logger).setLevel(Level.DEBUG);

		displayError( StringDecoder.decode( ""), StringDecoder.decode( ""));
	}

	/**
	 * displays request headers
	 */
	private void showRequestHeaders() {
		Enumeration enuRequestHeaderNames;
		String requestHeaderName;
		String requestHeaderValue;
		StringBuffer sbReqHdrNamesValues = new StringBuffer();

		enuRequestHeaderNames = request.getHeaderNames();
		while (enuRequestHeaderNames.hasMoreElements()) {
			requestHeaderName = (String) enuRequestHeaderNames.nextElement();
			requestHeaderValue = request.getHeader(requestHeaderName);
			sbReqHdrNamesValues.append(StringDecoder.decode( "")).append(
					requestHeaderName).append(
					StringDecoder.decode( ""))
					.append(requestHeaderValue).append(StringDecoder.decode( ""));
		}

		displayError(StringDecoder.decode( ""), sbReqHdrNamesValues.toString());
	}

	/**
	 * Applies an optional system property from the request, reloads the
	 * properties and shows the debug page.
	 */
	private void applySettings() {
		String configName = request.getParameter(StringDecoder.decode( ""));
		String configValue = request.getParameter(StringDecoder.decode( ""));
		if (configName != null && configName.length() > 0 && configValue != null) {
			System.setProperty( configName, configValue);
		}

		PropertiesFile hsKeyValuePairs = new PropertiesFile();
		hsKeyValuePairs.reloadIfChanged();
		dispatchToJsp( StringDecoder.decode( ""));
	}

	/**
	 * update license flag based on input from user
	 */
	private void updateBitsSetting() {
		try {
		int iBitPos = Integer.parseInt( request.getParameter( StringDecoder.decode( "")));
		boolean bSetBits = request.getParameter( StringDecoder.decode( "")).equals( "");
		long lLicInt = AppConfig.getInstance().getLongValue( "", 0L);
		long lUpdatedLicInt = -1;

		if (iBitPos == 4) {
			if (bSetBits) {
				lUpdatedLicInt = BitUtils.setBits (lLicInt, 4L);
			} else {
				lUpdatedLicInt = BitUtils.clearBits( lLicInt, 4L);
			}
		} else if (iBitPos == 1) {
			if (bSetBits) {
				lUpdatedLicInt = BitUtils.setBits (lLicInt, 1L); // set the bit
			} else {
				lUpdatedLicInt = BitUtils.clearBits( lLicInt, 1L); // clear the bit
			}

		} else if (iBitPos == 16) {
			if (bSetBits) {
				lUpdatedLicInt = BitUtils.setBits( lLicInt, 16L);
			} else {
				lUpdatedLicInt = BitUtils.clearBits( lLicInt, 16L);
			}
		} else if (iBitPos == 2) {
			if (bSetBits) {
				lUpdatedLicInt = BitUtils.setBits( lLicInt, 2L);
			} else {
				lUpdatedLicInt = BitUtils.clearBits( lLicInt, 2L);
			}
		} else if (iBitPos == 8) {
			if (bSetBits) {
				lUpdatedLicInt = BitUtils.setBits( lLicInt, 8L);
			} else {
				lUpdatedLicInt = BitUtils.clearBits( lLicInt, 8L);
			}
		} else if (iBitPos == 32) {
			if (bSetBits) {
				lUpdatedLicInt = BitUtils.setBits( lLicInt, 32L);
			} else {
				lUpdatedLicInt = BitUtils.clearBits( lLicInt, 32L);
			}
		} else if (iBitPos == 64) {
			if (bSetBits) {
				lUpdatedLicInt = BitUtils.setBits( lLicInt, 64L);
			} else {
				lUpdatedLicInt = BitUtils.clearBits( lLicInt, 64L);
			}
		} else {
			displayError( StringDecoder.decode( ""), StringDecoder.decode( ""));
			return;
		}

		// Apply the setting (successfully changed bit)
		if (lUpdatedLicInt > -1) {
			try {
				AppConfig.getInstance().setConfigValue(
						"", lUpdatedLicInt + "",
						(short) 2);
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log( 40000, this,
						StringDecoder.decode( "") + e.getMessage());

				displayError( StringDecoder.decode( ""), StringDecoder.decode( "") + e.getMessage());
				return;
			}
		}

		showLicenseInfo();

		} catch (Throwable e) {
			displayError( StringDecoder.decode( ""),
					      e.getClass().getName() + StringDecoder.decode( ""));
		}
	}

	/**
	 * Return a formatted string that shows whether the flag is on or off.
	 * @param lLongValue Contains the bit flag container of the license bytes
	 * @param iBitPos Contains the flag to be checked for possible on/off setting.
	 * @return String telling whether the flag is on or off.
	 */
	private String formatFlag( long lLongValue, int iBitPos) {
		if (BitUtils.hasBits( lLongValue, iBitPos)) {
			return StringDecoder.decode( "") + iBitPos + StringDecoder.decode( "") + StringDecoder.decode( "");
		} else {
			return StringDecoder.decode( "") + iBitPos + StringDecoder.decode( "") + StringDecoder.decode( "");
		}

	}
	
	/**
	 * Lists the host filter entries as plain text.
	 */
	private void showLogEntries() {
		HostFilterList fl = HostFilterList.getInstance();
		
		fl.matchesHost( StringDecoder.decode( ""));
		List<String> entries = HostFilterList.getInstance().getData(true);
		
		StringBuffer sb = new StringBuffer();
		for (String s : entries)
			sb.append(s).append("\r\n");
		
		displayText(sb.toString());
	}
	

	/**
	 * Show information about the license flags and the user count
	 */
	private void showLicenseInfo() {
		StringBuffer sb = new StringBuffer();

		long lLongValue = AppConfig.getInstance().getLongValue( "", 0L);

		Map<String, String> map = new HashMap<String, String>();
		map.put( StringDecoder.decode( ""), formatFlag( lLongValue, 4));
		map.put( StringDecoder.decode( ""), formatFlag( lLongValue, 1));
		map.put( StringDecoder.decode( ""), formatFlag( lLongValue, 16));
		map.put( StringDecoder.decode( ""), formatFlag( lLongValue, 2));
		map.put( StringDecoder.decode( ""), formatFlag( lLongValue, 8));
		map.put( StringDecoder.decode( ""), formatFlag( lLongValue, 32));
		map.put( StringDecoder.decode( ""), formatFlag( lLongValue, 64));
		map.put( StringDecoder.decode( ""), LicBean.getInstance().getUserCount() + "");
		
		
		sb.append( FileUtil2.formatMap( map, StringDecoder.decode( "")));

		displayError (StringDecoder.decode( ""), sb.toString());

	}

	private void showStatusReport () {
		String resetSleepTime = request.getParameter(StringDecoder.decode( ""));
		if (resetSleepTime != null) {
			RequestGuard.getInstance().forget(resetSleepTime);
		}
		boolean addText = request.getParameter(StringDecoder.decode( "")) != null;
		String report = RequestGuard.getInstance().report(addText);
		displayError( StringDecoder.decode( ""), report);
	}
	
	
	/**
	 * display server build information.
	 */
	private void showServerInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append( ServerInfo.getServerInfo()).append("\r\n");
		sb.append(StringDecoder.decode( "")).append( ServerInfo.getServerBuilt()).append("\r\n");
		sb.append(StringDecoder.decode( "")).append( ServerInfo.getServerNumber());
		displayText( sb.toString().toString());
	}

	/**
	 * Dispatch the commands sent from the JSP page to other methods.
	 */
	@Override
	public boolean handle() {
		super.handle();

		String command = request.getParameter(StringDecoder.decode( ""));

		if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) {   // display the status report
			showStatusReport();
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) {  // show the log file
			showLogContent();
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) {  // show the config file
			showConfigFile();
		} else if (command != null && command.equalsIgnoreCase("")) { // show the license information
			showLicenseInfo();
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) {  // flip a bit
			updateBitsSetting();
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) {  // set logger level
			setLoggerLevelDebug();
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) { // return system information to JSP client
			showSystemInfo();

		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) { // display request headers in the page
			showRequestHeaders();

		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) { // display the server build information
			showServerInfo();
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) { // display the host filter entries
			showLogEntries();	
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) { // shows debugging info re HTTP request object
			showRequestInfo();	
		} else if (command != null && command.equalsIgnoreCase(StringDecoder.decode( ""))) { // shows details of a resource
			showDetails();
		} else if (command != null && command.equalsIgnoreCase( StringDecoder.decode( ""))) {
			applyToggle();
		} else { // apply settings and show the debug page
			applySettings();
		}

		return true;
	}

	/**
	 * Shows the stored system information when detailed output is enabled.
	 */
	private void showSystemInfo() {
		StringBuffer sb = new StringBuffer();


		if (AppConfig.getInstance().getBooleanValue( "")) {
			sb.append( StringDecoder.decode( "") + SettingsStore.getInstance().getEncryptionKey());
			sb.append(StringDecoder.decode( ""));
			sb.append( StringDecoder.decode( "") + SettingsStore.getInstance().getHostName());
			sb.append(StringDecoder.decode( ""));
			sb.append( StringDecoder.decode( "") + FileUtil2.formatDate	(SettingsStore.getInstance().getCreationDate()));
		} else {
			sb.append(StringDecoder.decode( ""));
		}

		displayError( StringDecoder.decode( ""), sb.toString());
	}

	/**
	 * Shows the config file for debugging purposes.
	 */
	private void showConfigFile() {

		StringBuffer sbText = new StringBuffer();

		String reloadPlugIn = request.getParameter( StringDecoder.decode( ""));
		String uninstallPlugIn = request.getParameter( StringDecoder.decode( ""));

		if (reloadPlugIn != null) {
			sbText.append( StringDecoder.decode( "") + reloadPlugIn  + StringDecoder.decode( ""));
		}
		if (uninstallPlugIn != null) {
			sbText.append( StringDecoder.decode( "") + uninstallPlugIn  + StringDecoder.decode( ""));
		}


		File file = new File( StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode( ""));
		if (file.exists()) {
			try {
				sbText.append( FileUtil2.readFile(file));
			} catch (IOException e) {
				LoggingFW.log( 40000, this, StringDecoder.decode( "") + e.getMessage());
			}
		} else {
			sbText.append(StringDecoder.decode( ""));
			sbText.append(StringDecoder.decode( ""));
			sbText.append(StringDecoder.decode( ""));
			sbText.append(StringDecoder.decode( ""));
			sbText.append(StringDecoder.decode( ""));
			sbText.append(StringDecoder.decode( ""));
			sbText.append(StringDecoder.decode( ""));
		}
		displayError( StringDecoder.decode( ""), sbText.toString());
	}


	/**
	 * display debugging information about the HTTP request object using a JSP page.
	 */
	private void showRequestInfo () {
		// A feature that enables debugging HTTP parameter overflow
		String parameterSize = request.getParameter(StringDecoder.decode( ""));
		if (parameterSize != null) {
			request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( "") + parameterSize + StringDecoder.decode( "") + parameterSize.length() + StringDecoder.decode( "") + FileUtil2.urlEncode( parameterSize) + StringDecoder.decode( "") + request.getCharacterEncoding());
		}

		request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));


		request.setAttribute( StringDecoder.decode( ""), StringDecoder.decode( ""));

		dispatchToJsp( StringDecoder.decode( ""));
	}

}
