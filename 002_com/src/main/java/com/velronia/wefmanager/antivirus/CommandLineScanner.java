/*
 * Runs an external scanner program on one file and decides infection by matching a regular
 * expression against the program's standard output. The settings are the executable path, an
 * argument list in which the $SINGLE_FILE marker stands for the scanned file, the result pattern
 * and a vendor name. They come from setters, the four-argument constructor or an XML fragment, and
 * saveConfig writes them in the element layout the XML constructor reads. The exit code is printed
 * but not used for the verdict.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.util.ProcessRunner;
import com.velronia.commons.util.regex.RegexUtils;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.Strings;

/**
 * <h1>Command Line Scanner</h1>
 * <p>Runs a command line scanner.</p>
 */
public class CommandLineScanner extends ScannerBase implements Scanner {

	private static final String VENDOR_NAME_KEY = "vendorName";
	private static final String ARGUMENTS_KEY   = "arguments";
	private static final String ARG_KEY   		= "arg";
	private static final String SCANNER_PATH_KEY = "scannerPath";
	private static final String RESULT_REGEX_KEY = "resultRegex";
	
	/**
	 * When scan builds the command line, it replaces this value with the scanned file's absolute
	 * path; matching uses equals, so the marker must be a whole argument.
	 */
	public static final String SINGLE_FILE_MARKER = "$SINGLE_FILE";
	
	String vendorName;
	String scannerPath;
	String[] arguments;
	String resultRegex;
	
	public String getResultRegex() {
		return resultRegex;
	}
	public String getScannerPath() {
		return scannerPath;
	}
	public String[] getArguments() {
		return arguments;
	}
	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}
	
	public String getVendorName() {
		return vendorName;
	}
	@Override
	public int getScannerType() {
		return AntiVirusConfig.TYPE_CLI;
	}
	
	/**
	 * 
	 * @param vendorName String
	 * @param scannerPath String
	 * @param arguments String[]
	 * @param resultRegex String
	 */
	public CommandLineScanner( String vendorName, String scannerPath, String[] arguments, String resultRegex) {
		this.name        = "Command Line Scanner";
		this.scannerPath = scannerPath;
		this.arguments   = arguments;
		this.resultRegex = resultRegex;
		this.vendorName  = vendorName;
	}
	/**
	 * Sets the argument line. The variable <i>$SINGLE_FILE</i> is reserved for placing the path to
	 * file to be scanned.
	 * @param argumentLine String
	 */
	public void setArgumentLine( String argumentLine) {
		// scan recognises the marker only when one element of the resulting array equals it
		// exactly.
		arguments = FileUtil2.splitToArray( argumentLine);
	}
	/**
	 * 
	 * @param xml String
	 * @throws InvalidInputException 
	 */
	public CommandLineScanner(String xml, String name, boolean enabled) throws InvalidInputException {
		
		XmlConfig xmlConfig = new XmlConfig(xml);
        if(!xmlConfig.isLoaded()) {
            throw new InvalidInputException(Strings.get(""));
        }
        this.scannerPath = xmlConfig.getNodeValue( SCANNER_PATH_KEY);	// $NON-NLS-1$
        this.vendorName = xmlConfig.getNodeValue( VENDOR_NAME_KEY);
        this.resultRegex = xmlConfig.getNodeValue(RESULT_REGEX_KEY);
        
        // Each arg child under the arguments element becomes one argument; arguments is left
        // unchanged when the list is null.
        List<String> argList = xmlConfig.getChildTexts(ARGUMENTS_KEY, ARG_KEY); // $NON-NLS-1$
        if( argList != null)
            arguments = argList.toArray(new String[]{ Strings.get("")});
        
		this.name = name;
		this.enabled = enabled;
	}
	@Override
	public ScanResult scan(File file) {
		
		ScanResult scanResult = null;
		String detail = null;
		// A null or missing file yields null rather than a result, so callers must check before
		// reading it.
		if( file == null || !file.exists())
			return scanResult;
		
		// Prepare to scan file
		scanResult = new ScanResult();
		String s = scannerPath;
		File f2 = new File(s);
		// A missing executable is reported as an error result, and no process is started.
		if(!f2.exists()) {
			scanResult.setError( Strings.get("") + scannerPath + Strings.get(""));
			return scanResult;
		}
		
		// Construct command line
		String aCmd[] = new String[ arguments.length + 1];
		// x reads the configured arguments and n + 1 writes each one after slot 0; for example,
		// scannerPath /opt/scan with arguments {"-r", "$SINGLE_FILE"} and file /tmp/a.bin gives
		// {"/opt/scan", "-r", "/tmp/a.bin"}.
		for( int x = 0, n = 0; x < arguments.length; x++, n++) {
			String s1 = arguments[ x];
			if( s1.equals( SINGLE_FILE_MARKER))
				s1 = file.getAbsolutePath();
			aCmd[ n + 1] = s1;
		}
		aCmd[ 0] = scannerPath;
		
		// Scan file
		ProcessRunner agent = new ProcessRunner();
		StringBuffer stdout = new StringBuffer();
		StringBuffer stderr = new StringBuffer();
		int exitCode = agent.runCapture(aCmd, stdout, stderr);
		System.out.println( Strings.get("") + exitCode);
		// Only a non-empty first match of resultRegex in stdout marks the file infected, and that
		// match becomes the detail; stderr is captured but not examined.
		if( (detail = RegexUtils.firstMatch(stdout.toString(), resultRegex)) != null && detail.length() > 0) {
			scanResult.setInfected(true);
			scanResult.setDetail(detail);
		}
		
		return scanResult;
	}
	public void setScannerPath(String scannerPath) {
		this.scannerPath = scannerPath;
	}
	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}
	public void setResultRegex(String resultRegex) {
		this.resultRegex = resultRegex;
	}

	@Override
	public void saveConfig(Document doc, Element elContainer, String elementName) {

		XmlWriter xmlWriter = new XmlWriter( doc,  elContainer,  elementName);
		// Path and pattern go into CDATA so that characters such as < or & in a regex survive the
		// XML round trip.
		xmlWriter.addCdataElement(SCANNER_PATH_KEY, scannerPath);
		xmlWriter.addCdataElement(RESULT_REGEX_KEY, resultRegex);
		xmlWriter.addTextElement(VENDOR_NAME_KEY, vendorName);
		
		xmlWriter.addTextList(ARGUMENTS_KEY, ARG_KEY, Arrays.asList( arguments));
	}
}
