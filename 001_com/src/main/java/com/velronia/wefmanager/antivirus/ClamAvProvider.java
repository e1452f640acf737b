/*
 * ClamAV provider that sends a file's bytes over TCP to a configured host and port and turns the
 * reply into a ScanResult. It is built either from host and port for defaults or from an XML
 * payload read by AntiVirusConfig, and saveConfig writes the same two keys back.
 */
package com.velronia.wefmanager.antivirus;

import com.velronia.common.exceptions.ProcessingException;
import com.velronia.common.exceptions.StoreException;
import com.velronia.util.FileUtils;
import com.velronia.util.TcpClient;
import com.velronia.common.config.XmlBuilder;
import com.velronia.common.config.XmlConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import unnamed.StringDecoder;

public class ClamAvProvider extends AbstractAvProvider implements AvProvider  {
	private String host;
	private int port;
	private static final String PORT_KEY = "port";
	private static final String HOST_NAME_KEY = "hostName";
	public void setPort(int port) {
		this.port = port;
	}
	/**
	 * Throws StoreException when the payload is not loadable XML, which makes loadConfig skip this
	 * entry; 3310 is the fallback given to parseInt for the port.
	 */
	public ClamAvProvider(String payload, String name, boolean enabled) throws StoreException {
		XmlConfig xc= new XmlConfig(payload);
		if (!xc.isLoaded()) throw new StoreException(StringDecoder.decode(""));
		this.host = xc.getText(HOST_NAME_KEY);
		this.port = FileUtils.parseInt(xc.getText(PORT_KEY), 3310);
		this.name = name;
		this.enabled = enabled;
	}

	public String getHost() {
		return host;
	}

	/**
	 * Leaves enabled false, the field default, until setEnabled is called.
	 */
	public ClamAvProvider(String host, int port) {
		this.name= "ClamAv";
		this.host = host;
		this.port = port;
	}
	@Override
	public int getType() {
		return AntiVirusConfig.TYPE_CLAMAV;
	}

	public void setHost(String host) {
		this.host = host;
	}
	/* (non-Javadoc)
	 * @see com.velronia.wefmanager.antivirus.AvProvider#scan(java.io.File)
	 */
	@Override
	public ScanResult scan(File f) {
		// Unlike IcapAvProvider, this checks enabled itself and returns null when it is off.
		if (!enabled) return null;
		ScanResult result = new ScanResult();
		TcpClient client = new TcpClient(host, port);
		try {
			// The whole file is read into memory before sending; AntiVirusConfig's size limit
			// bounds this only for scans that go through it.
			byte[] file = FileUtils.readBytes(f);
			StringBuffer sb = new StringBuffer();
			// A false return from sendLabeled means clean: the result has infected false and no
			// file set.
			if (!client.sendLabeled(file, sb, f.getName())) return result; // Not infected
			String response = sb.toString();
			// When the lowercased reply starts with a fixed prefix, its first seven characters are
			// cut before it becomes the report.
			if (response.toLowerCase().startsWith(StringDecoder.decode(""))) response = response.substring(7);
			result.setInfected (true);
			result.setFile(f);
			result.setReport (response);
		} catch (FileNotFoundException fnfe) {
			// Failures set virusName, not infected, and AntiVirusConfig.scan still treats this as
			// a finding and stops on it.
			result.setVirusName (new StringBuilder(StringDecoder.decode("")).append(f).toString());
		} catch (IOException ioe) {
			result.setVirusName (new StringBuilder(StringDecoder.decode("")).append(f).append(StringDecoder.decode("")).append(ioe.getMessage()).toString());
		} catch (ProcessingException pe) {
			result.setVirusName (pe.getMessage());
		} catch (Throwable t) {
			result.setVirusName (new StringBuilder(StringDecoder.decode("")).append(t.getClass().getName()).append(StringDecoder.decode("")).append(t.getMessage()).toString());
		}
		return result;
	}
	@Override
	public void saveConfig(Document doc, Element child, String elementName) {
		XmlBuilder xb = new XmlBuilder(doc, child, elementName);
		xb.addTextElement(HOST_NAME_KEY, host);
		xb.addTextElement(PORT_KEY, new StringBuilder().append(port).toString());
	}
	public int getPort() {
		return port;
	}


}
