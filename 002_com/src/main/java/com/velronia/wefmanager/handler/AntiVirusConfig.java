/*
 * Handles the antivirus settings page. After setting title and breadcrumbs it sends small licenses
 * to a separate page, then chooses by request parameter between saving settings, exporting a scan
 * report, or showing the current configuration. Settings live in the singleton
 * com.velronia.wefmanager.antivirus.AntiVirusConfig, which shares this class's simple name and is
 * therefore always written with its full package; its three providers are looked up by TYPE_FILE,
 * TYPE_CLI and TYPE_REMOTE. Saving validates every input first, writes and persists only when no
 * check failed, and then redisplays the form; the export writes a generated file, scans it with
 * each enabled scanner and writes a text report straight to the response.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TcpClient;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.antivirus.ClamAvScanner;
import com.velronia.wefmanager.antivirus.CommandLineScanner;
import com.velronia.wefmanager.antivirus.IcapServerScanner;
import com.velronia.wefmanager.antivirus.ScanResult;
import com.velronia.wefmanager.antivirus.Scanner;
import com.velronia.wefmanager.bean.LicBean;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class AntiVirusConfig extends SynaManHandler {

	@Override
	public boolean handle( ) {
		// Base handling runs before this page sets its own title and breadcrumbs.
		super.handle( );
		setDeeperPageTitle(StringDecoder.decode(""));
		// Each breadcrumb is a pair of strings.
		setBreadcrumbs(new String[][] { { "", "app" }, { StringDecoder.decode(""), StringDecoder.decode("") }, { StringDecoder.decode(""), StringDecoder.decode("") } } );

		// Special case for small license
		if ( LicBean.getInstance().getLicType() < 3 ) {
			dispatchToJsp(StringDecoder.decode(""));
			return true;
		}
		
		String selectedAction = request.getParameter(StringDecoder.decode(""));
		// A missing or unmatched action falls through to showing the configuration.
		if ( selectedAction != null && selectedAction.equals(StringDecoder.decode("")) ) {
			saveSettings();
			
		} else if ( selectedAction != null && selectedAction.equals(StringDecoder.decode("")) ) {
			exportScanResults();
		
		} else {
			showConfig();
		}
		
		return true;
	}
	
	private void saveSettings( ) {
				
		// Enabled scanners
		boolean enableClamAv = request.getParameter(StringDecoder.decode("")) != null;
		boolean enableCommandLine = request.getParameter(StringDecoder.decode("")) != null;
		boolean enableIcap = request.getParameter(StringDecoder.decode("")) != null;
		
		// Parameters - Clam Av
		String clamavHost = request.getParameter(StringDecoder.decode(""));
		String clamavPort = request.getParameter(StringDecoder.decode(""));
		
		// Parameters - Command Line
		String commandLineVendor = request.getParameter(StringDecoder.decode(""));
		String commandLinePath = request.getParameter(StringDecoder.decode(""));
		String commandLineExitStatus = request.getParameter(StringDecoder.decode(""));
		String commandLineArgs = request.getParameter(StringDecoder.decode(""));
		
		// Parameters - Icap
		String icapService = request.getParameter(StringDecoder.decode(""));
		String icapHost = request.getParameter(StringDecoder.decode(""));
		String icapPort = request.getParameter(StringDecoder.decode(""));
		
		// Parameters - Other
		String maxFileSize = request.getParameter("");
		boolean deleteInfected = request.getParameter(StringDecoder.decode("")) != null;
		
		// Errors accumulate, so every check runs and several messages can be reported at once.
		StringBuffer error = new StringBuffer();
		if ( enableClamAv ) {
			// Host must be given and port must be positive
			if ( clamavHost == null || clamavHost.isEmpty() || FileUtil2.parseIntOrDefault(clamavPort, 0) <= 0 ) {
				error.append(StringDecoder.decode(""));
			}
		}
		if ( enableCommandLine ) {
			// Every command-line field must be present and non-empty.
			if ( commandLineVendor == null || commandLineVendor.isEmpty() || commandLinePath == null || commandLinePath.isEmpty() || commandLineExitStatus == null || commandLineExitStatus.isEmpty() || commandLineArgs == null || commandLineArgs.isEmpty() ) {
				error.append(StringDecoder.decode(""));
			}
		}
		if ( enableCommandLine && commandLineArgs.indexOf("") == -1 ) {
			error.append(StringDecoder.decode(""));
		}		
		if ( enableIcap ) {
			// Here the ICAP port is only checked for presence; when saved, a non-numeric value
			// becomes 0.
			if ( icapService == null || icapService.isEmpty() || icapHost == null || icapHost.isEmpty() || icapPort == null || icapPort.isEmpty() ) {
				error.append(StringDecoder.decode(""));
			}
		}
		
		// Reject a maximum file size that cannot be parsed
		if ( FileUtil2.parseSize(maxFileSize) == -1 ) {
			error.append(StringDecoder.decode(""));
		}
		
		// Save the settings
		if ( error.length() == 0 ) {
			// The casts rely on each type returning its concrete scanner class; any other provider
			// would throw ClassCastException.
			ClamAvScanner clamScanner = (ClamAvScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_FILE);
			CommandLineScanner cliScanner = (CommandLineScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_CLI);
			IcapServerScanner icapScanner = (IcapServerScanner) com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_REMOTE);
			
			// The enabled flag is set only when it differs from the stored one.
			if ( clamScanner.isEnabled() != enableClamAv )
				clamScanner.setEnabled(enableClamAv);
			if ( cliScanner.isEnabled() != enableCommandLine )
				cliScanner.setEnabled(enableCommandLine);
			if ( icapScanner.isEnabled() != enableIcap )
				icapScanner.setEnabled(enableIcap);
			
			// Save clam av
			clamScanner.setHostName(clamavHost);
			clamScanner.setPort(FileUtil2.parseIntOrDefault(clamavPort, 3310));
			
			// Save command line
			cliScanner.setVendorName(commandLineVendor);
			cliScanner.setScannerPath(commandLinePath);
			cliScanner.setResultRegex(commandLineExitStatus);
			cliScanner.setArgumentLine(commandLineArgs);
			
			// Save ICAP
			icapScanner.setServerHost(icapHost);
			icapScanner.setServiceName(icapService);
			icapScanner.setServerPort(FileUtil2.parseIntOrDefault(icapPort, 0) );
			
			com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().setDeleteInfected(deleteInfected);
			com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().setMaxScanSize(maxFileSize);
			// Persisting happens once, after every setter, so all changes are saved together.
			com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().saveConfig();
			
			// Set success
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		// Checked separately from the save branch: success and error outcomes exclude each other,
		// and both end in showConfig, which reads values back from the stored configuration rather
		// than from the submitted form.
		if ( error.length() > 0 ) {
			request.setAttribute("", error.toString());
		}

		showConfig();
	}
	
	/**
	 * Tests each enabled scanner against one generated file and writes a text report directly to
	 * the response instead of dispatching to a JSP.
	 */
	private void exportScanResults( ) {
		Scanner clamScanner = com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_FILE);
		Scanner cliScanner = com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_CLI);
		Scanner icapScanner = com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_REMOTE);
		StringBuffer results = new StringBuffer();

		File eicarFile = TempFileManager.getInstance().createTempFile(StringDecoder.decode(""), true, StringDecoder.decode(""));
		// The file content comes from TcpClient.buildIdentifier().
		FileUtil2.writeText(eicarFile, TcpClient.buildIdentifier());
		
		String header = StringDecoder.decode("");
		String footer = StringDecoder.decode("");
		
		// Each enabled scanner is run in turn on the same file; an infected result appends one
		// message, otherwise a message with the scanner's getError() text is appended.
		if ( clamScanner.isEnabled() ) {
			ScanResult scanResult = clamScanner.scan(eicarFile);
			if ( scanResult.isInfected() ) {
				results.append(StringDecoder.decode(""));
			} else {
				results.append(StringDecoder.decode("")).append(scanResult.getError()).append(StringDecoder.decode(""));
			}
		}
		if ( cliScanner.isEnabled() ) {
			ScanResult scanResult = cliScanner.scan(eicarFile);
			if ( scanResult.isInfected() ) {
				results.append(StringDecoder.decode(""));
			} else {
				results.append(StringDecoder.decode("")).append(scanResult.getError()).append(StringDecoder.decode(""));
			}
		}
		if ( icapScanner.isEnabled() ) {
			ScanResult scanResult = icapScanner.scan(eicarFile);
			if ( scanResult.isInfected() ) {
				results.append(StringDecoder.decode(""));
			} else {
				results.append(StringDecoder.decode("")).append(scanResult.getError()).append(StringDecoder.decode(""));
			}
		}
		
		String body;
		// With no scanner enabled the results stay empty, and a single fixed body is sent without
		// header or footer.
		if ( results.length() == 0 )
			body = StringDecoder.decode("");
		else
			body = new StringBuilder(header).append(results.toString()).append(footer).toString();
			
		try {
			// getBytes uses the platform default charset; a write failure is only logged and no
			// error page is shown.
			ServletOutputStream os = response.getOutputStream();
			os.write(body.getBytes());
			os.close();
		} catch ( IOException e ) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}
	
	/**
	 * Copies the stored settings into request attributes as strings and forwards to the settings
	 * JSP.
	 */
	private void showConfig( ) {
		Scanner clamScanner = com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_FILE);
		Scanner cliScanner = com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_CLI);
		Scanner icapScanner = com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getProviderByType(com.velronia.wefmanager.antivirus.AntiVirusConfig.TYPE_REMOTE);
		
		boolean isActivated = false;
		// Each provider is null-checked before it is cast, so a missing provider simply leaves its
		// attributes unset.
		if ( clamScanner != null ) {
			request.setAttribute(StringDecoder.decode(""), clamScanner.isEnabled() + "");
			request.setAttribute(StringDecoder.decode(""), ((ClamAvScanner)clamScanner).getHostName() );
			request.setAttribute(StringDecoder.decode(""), ((ClamAvScanner)clamScanner).getPort() + "" );
			// isActivated ends true if at least one scanner is enabled, e.g. only ICAP enabled
			// still gives true.
			isActivated |= clamScanner.isEnabled();
		}
		if ( cliScanner != null ) {
			request.setAttribute(StringDecoder.decode(""), cliScanner.isEnabled() + "");
			request.setAttribute(StringDecoder.decode(""), ((CommandLineScanner)cliScanner).getVendorName());
			request.setAttribute(StringDecoder.decode(""), ((CommandLineScanner)cliScanner).getScannerPath() + "");
			request.setAttribute(StringDecoder.decode(""), ((CommandLineScanner)cliScanner).getResultRegex() + "");
			// Arguments are joined with CRLF, one per line.
			request.setAttribute(StringDecoder.decode(""), FileUtil2.joinArray(((CommandLineScanner)cliScanner).getArguments(), "\r\n") );
			isActivated |= cliScanner.isEnabled();
		}
		if ( icapScanner != null ) {
			request.setAttribute(StringDecoder.decode(""), icapScanner.isEnabled() + "");
			request.setAttribute(StringDecoder.decode(""), ((IcapServerScanner)icapScanner).getServiceName());
			request.setAttribute(StringDecoder.decode(""), ((IcapServerScanner)icapScanner).getServerHost());
			request.setAttribute(StringDecoder.decode(""), ((IcapServerScanner)icapScanner).getServerPort() + "");
			isActivated |= icapScanner.isEnabled();
		}
		// Maximum scan size and the delete flag are global settings, not tied to any one scanner.
		request.setAttribute("", com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().getMaxScanSize() );
		request.setAttribute(StringDecoder.decode(""), com.velronia.wefmanager.antivirus.AntiVirusConfig.getInstance().isInfected() + "" );
		request.setAttribute(StringDecoder.decode(""), isActivated + "" );
		dispatchToJsp(StringDecoder.decode(""));
	}
	

}
