/*
 * ICAP provider that submits a file to a service in REQMOD mode and treats a blocked-content
 * exception as an infection. Settings come from either the host/port constructor or an XML
 * payload, and saveConfig writes them back under three keys. The fields are package-visible and
 * are also changed through the setters that AntiVirusConfig.setIcapProvider calls.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.common.exceptions.StoreException;
import com.velronia.util.FileUtils;
import com.velronia.common.config.XmlBuilder;
import com.velronia.common.config.XmlConfig;
import com.velronia.logging.Logger2;
import com.velronia.icapclient.ICAPClient;
import com.velronia.icapclient.ICAPClientFactory;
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

import unnamed.StringDecoder;

public class IcapAvProvider extends AbstractAvProvider implements AvProvider {
	String serviceName;
	String serverHost;
	int serverPort;

	private static final String SERVICE_NAME_KEY = "serviceName";
	private static final String SERVER_PORT_KEY = "serverPort";
	private static final String SERVER_HOST_KEY = "serverHost";
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
	@Override
	public void saveConfig(Document doc, Element child, String elementName) {
		XmlBuilder xb = new XmlBuilder(doc, child, elementName);
		xb.addTextElement(SERVICE_NAME_KEY, serviceName);
		xb.addTextElement(SERVER_HOST_KEY, serverHost);
		xb.addTextElement(SERVER_PORT_KEY, new StringBuilder().append(serverPort).toString());
	}

	/**
	 * Sets the fixed display name and leaves enabled false.
	 */
	public IcapAvProvider(String serviceName, String serverHost, int port) {
		this.name = "ICAP Server";
		this.serverHost = serverHost;
		this.serviceName = serviceName;
		this.serverPort = port;
	}

	/**
	 * An unloadable payload throws StoreException, so loadConfig skips the entry; 0 is the
	 * fallback given to parseInt for the port.
	 */
	public IcapAvProvider(String payload, String name, boolean enabled) throws StoreException {
		XmlConfig xc= new XmlConfig(payload);
		if (!xc.isLoaded()) throw new StoreException(StringDecoder.decode(""));
		this.serviceName = xc.getText(SERVICE_NAME_KEY);
		this.serverHost = xc.getText(SERVER_HOST_KEY);
		this.serverPort = FileUtils.parseInt(xc.getText(SERVER_PORT_KEY), 0);
		this.name = name;
		this.enabled = enabled;
	}
	@Override
	public int getType() {
		return AntiVirusConfig.TYPE_ICAP;
	}
	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.antivirus.AvProvider#scan(java.io.File)
	 */
	@Override
	public ScanResult scan(File f) {
		// Does not check enabled; AntiVirusConfig.scan filters out disabled providers before
		// calling.
		ScanResult result = new ScanResult();
	    ICAPClientFactory factory = ICAPClientFactory.getInstance();
	    // serviceName is trimmed only for this request; the stored value keeps any spaces.
	    ICAPClient icapClient = factory.getICAPClient(serverHost, serverPort, serviceName.trim());
	    InputStream in = null;
	    // The stream is opened inside try so the finally block can close it on every path.
	    try {

		    in = new FileInputStream(f);
	        ICAPResource resource = new ICAPResource(f.getName(), in, f.length());
	        // Returning normally means the service accepted the content. Exceptions other than
	        // IOException and ContentBlockedException propagate to the caller.
	        icapClient.validateResource(ICAPMode.REQMOD, resource);
		    // No errors!
		    result.setInfected(false);
	    } catch (IOException ioe) {
	    	// Read or transport errors leave infected false and put the message in virusName,
	    	// which still stops AntiVirusConfig.scan.
	    	result.setVirusName(new StringBuilder(StringDecoder.decode("")).append(ioe.getMessage()).toString());
	    } catch (ContentBlockedException content) {
	    	ICAPHeaderInformation header = content.getICAPHeaderInformation();
	    	// Two response headers are read. Codes are appended before virus names, each value
	    	// followed by a fixed separator, so one code and one name give code, separator, name,
	    	// separator.
	    	List<String> virusNames = header.getHeaderValues(StringDecoder.decode(""));
	    	List<String> codes = header.getHeaderValues(StringDecoder.decode(""));
	        final StringBuffer sb = new StringBuffer();
	    	if (codes != null) {
	    		for (String s : codes) sb.append(s).append(StringDecoder.decode(""));
	    	}
	    	if (virusNames != null) {
	    		for (String s : virusNames) sb.append(s).append(StringDecoder.decode(""));
	    	}
	    	// With neither header present, the exception message becomes the report.
	    	if (sb.length() == 0) {
	    		result.setReport(content.getMessage());
	    	} else {
	    		result.setReport(sb.toString());
	    	}
	    	result.setInfected(true);
	    } finally {
	    	// Close failures are only logged, so they never replace the scan outcome.
	    	if (in != null) {
	    		try {
					in.close();
				} catch (IOException e) {
					Logger2.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}
	    	}
	    }
	    return result;
	}

	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServerHost() {
		return serverHost;
	}
	public void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}
}
