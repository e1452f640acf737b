/*
 * Scans a file by reading its bytes and sending them over TCP to a configured host and port, then
 * reports the outcome as a ScanResult. The host and port come from the two-argument constructor or
 * from an XML fragment. saveConfig writes them back under the same hostName and port element
 * names, so the XML constructor can read them again. Scan failures are not thrown; each caught
 * failure becomes the result's error text.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.TcpClient;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.Strings;

public class ClamAvScanner extends ScannerBase implements Scanner {

	private static final String HOST_NAME_KEY = "hostName";	// $NON-NLS-1$
	private static final String PORT_KEY = "port";			// $NON-NLS-1$

	private String hostName;
	private int	   port;

	public int getPort() {
		return port;
	}

	@Override
	public int getScannerType() {
		return AntiVirusConfig.TYPE_FILE;
	}

	public String getHostName() {
		return hostName;
	}

	/**
	 *
	 * @param hostName String
	 * @param port int
	 */
	public ClamAvScanner(String hostName, int port) {
		// This constructor sets only the display name, host and port, leaving enabled at its
		// default false, so scan returns null until setEnabled(true) is called.
		this.name = "ClamAv";
		this.hostName = hostName;
		this.port   = port;
	}
	/**
	 *
	 * @param xml String
	 * @throws InvalidInputException
	 */
	public ClamAvScanner(String xml, String name, boolean enabled) throws InvalidInputException {
		XmlConfig xmlConfig = new XmlConfig(xml);
        if(!xmlConfig.isLoaded()) {
            throw new InvalidInputException(Strings.get(""));	// $NON-NLS-1$
        }
        this.hostName = xmlConfig.getNodeValue(HOST_NAME_KEY);
        // 3310 is the default passed to parseIntOrDefault for the port node value.
        this.port = FileUtil2.parseIntOrDefault(xmlConfig.getNodeValue(PORT_KEY), 3310);
		this.name = name;
		this.enabled = enabled;
	}
	/**
	 * <p>If antivirus is not enabled, this call will return <code>null</code>.
	 * Otherwise, it submits the given file for virus scanning.</p>
	 * <p>A value of <code>ScanResult</code> with <code>infected</code> set to <code>true</code> indicates a virus was detected.</p>
	 */
	@Override
	public ScanResult scan(File file) {

		if( !enabled)
			return null;

		ScanResult scanResult = new ScanResult();

		TcpClient tcpClient = new TcpClient( hostName, port);
		try {
			byte[] b = FileUtil2.readBytes(file);
			StringBuffer virusName = new StringBuffer();
			// The whole file content goes out in one call, and any reported name is appended to
			// virusName; a false return gives a result that is not infected and has no error.
			boolean flag = tcpClient.sendAndCheck(b, virusName, file.getName());
			if( !flag)
				return scanResult;
			String s = virusName.toString();
			// Strip the 7-character prefix of the reply
			if( s.toLowerCase().startsWith( Strings.get("")))	// $NON-NLS-1$
				s = s.substring(7);
			scanResult.setInfected( true);
			scanResult.setFile(file);
			scanResult.setDetail(s);
		}
		catch (FileNotFoundException fnf_ex) {
			scanResult.setError( Strings.get("") + file);
		}
		catch (IOException ex) {
			scanResult.setError( Strings.get("") + file + Strings.get("") + ex.getMessage());
		}
		catch( VelroniaException ex) {
			scanResult.setError( ex.getMessage());
		}
		catch( Throwable ex) {
			// Any other failure, including runtime errors, is reported by exception class name and
			// message rather than propagated to the caller.
			scanResult.setError( Strings.get("") + ex.getClass().getName() + Strings.get("") + ex.getMessage());
		}
		return scanResult;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	@Override
	public void saveConfig(Document doc, Element elContainer, String elementName) {
		XmlWriter xmlWriter = new XmlWriter( doc,  elContainer,  elementName);
		xmlWriter.addTextElement( HOST_NAME_KEY, hostName);
		// The port is written as decimal text so the XML constructor can parse it back.
		xmlWriter.addTextElement( PORT_KEY, "" + port);
	}
}
