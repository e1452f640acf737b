/*
 * Serves the antivirus settings page. After base processing and a license check, one request
 * parameter picks one of three paths: save the submitted settings, run a test scan, or just show
 * the current settings. All three paths read the ClamAV, command-line and ICAP providers from the
 * shared AntiVirusConfig singleton, using ids 1, 3 and 2. Saving checks every field first and
 * changes the providers only if no error was collected, then re-shows the form. The test-scan path
 * writes straight to the response stream and does not redirect.
 */
package com.velronia.wefmanager.actions;

import com.velronia.util.FileUtils;
import com.velronia.util.TempFileManager;
import com.velronia.util.TcpClient;
import com.velronia.logging.Logger2;
import com.velronia.wefmanager.antivirus.AntiVirusConfig;
import com.velronia.wefmanager.antivirus.AvProvider;
import com.velronia.wefmanager.antivirus.ClamAvProvider;
import com.velronia.wefmanager.antivirus.CommandLineScanner;
import com.velronia.wefmanager.antivirus.IcapAvProvider;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.branding.LicenseLimits;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class SettingsPage extends BaseDiagnosticServlet {


	@Override
	public boolean process() {
		super.process();

		storeString(StringDecoder.decode(""));
		storeTable(new String[][] { { "", StringDecoder.decode("") }, { StringDecoder.decode(""), StringDecoder.decode("") }, {StringDecoder.decode(""), StringDecoder.decode("") } });

		// Levels below 3 are redirected and return true without reading or changing the config.
		// For example, level 2 stops here and level 3 reaches the dispatch.
		if( LicenseLimits.getInstance().getLicenseLevel() < 3) {
			redirectTo(StringDecoder.decode(""));
			return true;
		}
		
		// A missing parameter (null) or an unmatched value falls through to showSettings, so a
		// plain page load only shows the settings.
		String flow = REQUEST.getParameter(StringDecoder.decode(""));

		if( flow != null && flow.equals(StringDecoder.decode(""))) {
			saveSettings();
		}
		else if( flow != null && flow.equals(StringDecoder.decode("")))
			reportFileErrors();
		else 
			showSettings();
			
		return true;
	}

	private void saveSettings() {		

		// The parameter only has to be present, even with an empty value, to count as enabled. If
		// it is absent, the provider is disabled.
		boolean enableClamAv = REQUEST.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean enableCommandLineScan = REQUEST.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean enableIcapProvider = REQUEST.getParameter(StringDecoder.decode("")) == null ? false : true;

		String dClamAvHost = REQUEST.getParameter(StringDecoder.decode(""));
		String iClamAvPort = REQUEST.getParameter(StringDecoder.decode(""));
		String name = REQUEST.getParameter(StringDecoder.decode(""));
		String path = REQUEST.getParameter(StringDecoder.decode(""));
		String successRegexp = REQUEST.getParameter(StringDecoder.decode(""));
		String arguments = REQUEST.getParameter(StringDecoder.decode(""));
		String icapServerService = REQUEST.getParameter(StringDecoder.decode(""));
		String icapServerHostname = REQUEST.getParameter(StringDecoder.decode(""));
		String icapServerPort = REQUEST.getParameter(StringDecoder.decode(""));
		String maxFileSize = REQUEST.getParameter("");
		boolean deleteOnError = REQUEST.getParameter(StringDecoder.decode("")) == null ? false : true;

		// Messages build up across all checks. An empty buffer at the end is the only condition
		// for saving.
		StringBuffer errors = new StringBuffer();

		// The port must make FileUtils.toInt(…, 0) return a positive number. For example, "3310"
		// passes, while "0" or a missing value fails.
		if( enableClamAv ) {
			if(	dClamAvHost == null || dClamAvHost.isEmpty() 
					|| FileUtils.toInt(iClamAvPort, 0) <= 0 ) {
				errors.append(StringDecoder.decode(""));
			}
		}

		// A disabled scanner's fields are not checked, so they may be null or empty.
		if( enableCommandLineScan ) {
			if(		name == null || name.isEmpty() 
					||	path == null || path.isEmpty()
					|| successRegexp == null || successRegexp.isEmpty()
					|| arguments == null || arguments.isEmpty() ) {
				errors.append(StringDecoder.decode(""));
			}
		}

		// This check runs separately from the one above, so one submission can add both messages.
		if( enableCommandLineScan && arguments != null && arguments.indexOf("") == -1 ) {
			errors.append(StringDecoder.decode(""));
		}

		// The ICAP port is checked only for presence here. Its number is read later through
		// FileUtils.toInt.
		if( enableIcapProvider ) {
			if(		icapServerService == null || icapServerService.isEmpty() 
					|| icapServerHostname == null || icapServerHostname.isEmpty()
					|| icapServerPort == null || icapServerPort.isEmpty()) {
				errors.append(StringDecoder.decode(""));
			}
		}

		// The size limit is checked whatever providers are enabled. A result of -1 from parseSize
		// counts as invalid.
		if( FileUtils.parseSize(maxFileSize) == -1 ) {
			errors.append(StringDecoder.decode(""));
		}
		
		
		// If any check failed, no provider is touched, so a rejected submission leaves the stored
		// configuration unchanged.
		if( errors.length() == 0) {
			
			ClamAvProvider clamAv = (ClamAvProvider) AntiVirusConfig.getInstance().getProvider(1);
			CommandLineScanner cliScanner = (CommandLineScanner) AntiVirusConfig.getInstance().getProvider(3);
			IcapAvProvider icapServer = (IcapAvProvider) AntiVirusConfig.getInstance().getProvider(2);
			
			// setEnabled is called only when the flag actually changes.
			if( clamAv.isEnabled() != enableClamAv )
				clamAv.setEnabled(enableClamAv);

			if( cliScanner.isEnabled() != enableCommandLineScan  )
				cliScanner.setEnabled(enableCommandLineScan);

			if( icapServer.isEnabled() != enableIcapProvider )
				icapServer.setEnabled(enableIcapProvider);

			
			// Connection fields are stored even for disabled providers, so their values are kept.
			// For example, ClamAV disabled with an empty port skips validation, and toInt falls
			// back to 3310.
			clamAv.setHost(dClamAvHost);
			clamAv.setPort(FileUtils.toInt(iClamAvPort, 3310));	
			
			cliScanner.setName(name);
			cliScanner.setPath(path);
			cliScanner.setSuccessRegexp(successRegexp);
			cliScanner.setArguments(arguments);
			
			icapServer.setHost(icapServerHostname);
			icapServer.setService(icapServerService);
			icapServer.setPort(FileUtils.toInt(icapServerPort, 0));
			
			AntiVirusConfig.getInstance().setDeleteOnError(deleteOnError);
			AntiVirusConfig.getInstance().setMaxFileSize(maxFileSize);
			
			// Save runs after every setter, so the persisted state holds the whole submission.
			AntiVirusConfig.getInstance().save();
			
			REQUEST.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		
		// showSettings below re-reads the unchanged configuration, so the form shows these errors
		// next to the old values.
		if( errors.length() > 0 )
			REQUEST.setAttribute("", errors.toString());


		showSettings();
	}

	/**
	 * Scans a generated test file with each enabled provider and writes the combined results to the response.
	 */
	private void reportFileErrors() {
		AvProvider clamAv = AntiVirusConfig.getInstance().getProvider(1);
		CommandLineScanner cliScanner = (CommandLineScanner) AntiVirusConfig.getInstance().getProvider(3);
		IcapAvProvider icapServer = (IcapAvProvider) AntiVirusConfig.getInstance().getProvider(2);
		ScanResult r;
		StringBuffer sb = new StringBuffer();
		
		// Every enabled provider scans this same file, which is filled with TcpClient's sample
		// data.
		File tmpFile = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), true, StringDecoder.decode("")); 
		FileUtils.writeFile(tmpFile, TcpClient.getSampleData());
		String response = StringDecoder.decode("");
		String responseEnd = StringDecoder.decode("");
		
		if( clamAv.isEnabled() ) {
			// Assigning inside the condition keeps the result so the failure branch can append its
			// message. r holds only the latest provider's result.
			if( (r = clamAv.scan(tmpFile)).isSuccessful() ) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode("")).append(r.getMessage()).append(StringDecoder.decode(""));
			}
		}

		if( cliScanner.isEnabled() ) {
			if( (r = cliScanner.scan(tmpFile)).isSuccessful() ) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode("")).append(r.getMessage()).append(StringDecoder.decode(""));
			}
		}

		if( icapServer.isEnabled() ) {
			if( (r = icapServer.scan(tmpFile)).isSuccessful() ) {
				sb.append(StringDecoder.decode(""));
			} else {
				sb.append(StringDecoder.decode("")).append(r.getMessage()).append(StringDecoder.decode(""));
			}
		}

		// If no provider is enabled, sb is empty and a separate fixed string is sent instead of
		// wrapping an empty body.
		String s = sb.length() == 0 ? StringDecoder.decode("") : response + sb.toString() + responseEnd;
		
		ServletOutputStream os;
		try {
			os = RESPONSE.getOutputStream();
			// getBytes uses the platform default charset. Closing the stream ends the response,
			// because this path never redirects.
			os.write(s.getBytes());
			os.close();
			
		} catch (IOException ee) {
			// An IOException is only logged, so the client gets whatever was written before the
			// failure.
			Logger2.log(40000, this, StringDecoder.decode("") + ee.getMessage() );
		}
	}

	private void showSettings() {
		
		ClamAvProvider clamAv = (ClamAvProvider) AntiVirusConfig.getInstance().getProvider(1);
		CommandLineScanner cliScanner = (CommandLineScanner) AntiVirusConfig.getInstance().getProvider(3);
		IcapAvProvider icapServer = (IcapAvProvider) AntiVirusConfig.getInstance().getProvider(2);

		// This becomes true if any non-null provider is enabled. Later providers are consulted
		// only while it is still false.
		boolean hasEngine = false;
		
		// Clam Antivirus
		if( clamAv != null ) {
			REQUEST.setAttribute(StringDecoder.decode(""), clamAv.isEnabled() + "");
			REQUEST.setAttribute(StringDecoder.decode(""), clamAv.getHost());
			REQUEST.setAttribute(StringDecoder.decode(""), clamAv.getPort() + "");
			hasEngine = clamAv.isEnabled();
		}

		// Command line scanner
		if( cliScanner != null ) {
			REQUEST.setAttribute(StringDecoder.decode(""), cliScanner.isEnabled() + "");
			REQUEST.setAttribute(StringDecoder.decode(""), cliScanner.getSuccessRegexp());
			REQUEST.setAttribute(StringDecoder.decode(""), cliScanner.getPath() + "");
			REQUEST.setAttribute(StringDecoder.decode(""), cliScanner.getArguments() + "");
			// The scanner's lines are joined with CRLF into one string attribute.
			String str = FileUtils.join(cliScanner.getLines(), "\r\n");
			REQUEST.setAttribute(StringDecoder.decode(""), str);
			if( !hasEngine )
				hasEngine = cliScanner.isEnabled();
		}

		// Icap server
		if( icapServer != null ) {
			REQUEST.setAttribute(StringDecoder.decode(""), icapServer.isEnabled() + "");
			REQUEST.setAttribute(StringDecoder.decode(""), icapServer.getService());
			REQUEST.setAttribute(StringDecoder.decode(""), icapServer.getHost());
			REQUEST.setAttribute(StringDecoder.decode(""), icapServer.getPort() + "");
			if( !hasEngine )
				hasEngine = icapServer.isEnabled();
		}
		
		REQUEST.setAttribute("", AntiVirusConfig.getInstance().getMaxFileSize());
		REQUEST.setAttribute(StringDecoder.decode(""), AntiVirusConfig.getInstance().isDeleteOnError() + "");
		REQUEST.setAttribute(StringDecoder.decode(""), hasEngine + "");
		
		
		// The redirect comes last so the target sees every attribute set above, including any
		// errors from saveSettings.
		redirectTo(StringDecoder.decode(""));
	}
}
