/*
 * Sends a file to an ICAP service in REQMOD mode and turns the server's answer into a ScanResult.
 * The client comes from IcapClientFactory for the configured host, port and trimmed service name.
 * A normal return from getHeaders counts as clean, while ContentBlockedException counts as
 * infected, with detail built from the infection and violation headers. I/O failures become error
 * text, and once the file stream is opened it is closed in the finally block.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.xml.XmlWriter;
import com.velronia.icapclient.IcapClient;
import com.velronia.icapclient.IcapClientFactory;
import com.velronia.icapclient.dto.ICAPHeaderInformation;
import com.velronia.icapclient.dto.ICAPMode;
import com.velronia.icapclient.dto.ICAPResource;
import com.velronia.icapclient.exception.ContentBlockedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.Strings;

/**
 * <h1>ICAP Server Scanner</h1>
 * <p>Connects to an ICAP server and asks it to scan a given file. ICAP client is used for this purpose.</p>
 */
public class IcapServerScanner extends ScannerBase implements Scanner {

	private static final String SERVICE_NAME_KEY = "serviceName";
	private static final String SERVER_HOST_KEY = "serverHost";
	private static final String SERVER_PORT_KEY = "serverPort";
	
	String serviceName, serverHost;
	int serverPort;



	@Override
	public int getScannerType() {
		return AntiVirusConfig.TYPE_REMOTE;
	}

	public void setServiceName( String serviceName) {
		this.serviceName = serviceName;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

	/**
	 * 
	 * @param serviceName String
	 * @param serverHost String
	 * @param serverPort int
	 */
	public IcapServerScanner( String serviceName, String serverHost, int serverPort) {
		super();
		this.name        = "ICAP Server";	// $NON-NLS-1$
		this.serverHost  = serverHost;
		this.serviceName = serviceName;
		this.serverPort  = serverPort;
	}

	public IcapServerScanner(String xml, String name, boolean enabled) throws InvalidInputException {
		XmlConfig xmlConfig = new XmlConfig(xml);
        if(!xmlConfig.isLoaded()) {
            throw new InvalidInputException(Strings.get(""));
        }
        this.serviceName = xmlConfig.getNodeValue(SERVICE_NAME_KEY);	// $NON-NLS-1$
        this.serverHost = xmlConfig.getNodeValue(SERVER_HOST_KEY);
        // 0 is the default passed to parseIntOrDefault for the serverPort node value.
        this.serverPort = FileUtil2.parseIntOrDefault(xmlConfig.getNodeValue(SERVER_PORT_KEY), 0);
		this.name = name;
		this.enabled = enabled;
	}
	@Override
	public ScanResult scan(File file) {

		ScanResult scanResult = new ScanResult();
		// serviceName must be non-null here because trim is called on it; the XML constructor
		// copies it straight from the serviceName node.
		IcapClient icapClient = IcapClientFactory.getInstance().getClient( serverHost, serverPort, serviceName.trim());
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream( file);
			// file.length() is passed as the resource size together with the open stream.
			ICAPResource icapResource = new ICAPResource( file.getName(), inputStream, file.length());
			// The returned headers are not inspected; the verdict depends only on whether this
			// call throws ContentBlockedException.
			icapClient.getHeaders( ICAPMode.REQMOD, icapResource);

			// If the file was sent OK, assume it is clean.
			scanResult.setInfected( false);

		} catch (IOException ex) {
			scanResult.setError( Strings.get("") + ex.getMessage());
		} catch (ContentBlockedException ex) {
        	ICAPHeaderInformation icapHeaderInformation = ex.getICAPHeaderInformation();
        	List<String> violations  = icapHeaderInformation.getHeaderValues("X-Violations-Found");
        	List<String> infections  = icapHeaderInformation.getHeaderValues("X-Infection-Found");
        	StringBuffer buffer = new StringBuffer();
        	// Infection values are appended first, then violation values, each followed by the
        	// same separator; for example, one infection and one violation give infection,
        	// separator, violation, separator.
        	if(infections != null){
                for(String infection : infections){
                	buffer.append( infection).append( Strings.get(""));
                }
        	}
        	if(violations != null){
            	for(String violation : violations){
                	buffer.append( violation).append( Strings.get(""));
            	}
        	}
        	// When neither header has values, the exception message is used so that the detail
        	// still carries text from the server's refusal.
        	if( buffer.length() == 0)
        		scanResult.setDetail( ex.getMessage());
        	else
        		scanResult.setDetail( buffer.toString());
        	scanResult.setInfected( true);
		}
		finally {
			// inputStream stays null only if opening the file failed, which the IOException branch
			// has already reported; a close failure is logged rather than changing the scan
			// outcome.
			if( inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LoggingFW.log( 30000, this, Strings.get("") + e.getMessage());
				}
			}
		}
		return scanResult;
	}

	@Override
	public void saveConfig(Document doc, Element elContainer, String elementName) {
		XmlWriter xmlWriter = new XmlWriter( doc,  elContainer,  elementName);
		xmlWriter.addTextElement( SERVICE_NAME_KEY, serviceName);
		xmlWriter.addTextElement( SERVER_HOST_KEY, serverHost);
		// The three element names match those the XML constructor reads, and the port is written
		// as text so it can be parsed back.
		xmlWriter.addTextElement( SERVER_PORT_KEY, "" + serverPort);
	}

}
