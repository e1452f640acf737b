package com.velronia.sradef.util;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfigDocument;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.server.UrlMapping;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

public class SslCertStore extends XmlConfigDocument {
	private static SslCertStore instance = null;

	/**
	 * The tag for the SSL Certificate
	 */
	private static final String SSL_CERTS_TAG = "SSLCerts";

	/**
	 * The root tag of the config file
	 */
	private static final String ROOT_TAG = "Certificates";
	
	/**
	 * The last-modified time of the config file when it was last loaded
	 */
	private long lastLoaded = 0;
	
	/**
	 * The tag for the Certificate Type
	 */
	private static final String CERT_TYPE_TAG = "CertType";

	/**
	 * The tag for the Password Key
	 */
	private static final String PASSWORD_TAG = "Password";

	/**
	 * The tag for the Certificate File Name
	 */
	private static final String FILE_NAME_TAG = "FileName";

	private static final String EMPTY_TAG = "";

	/**
	 * The tag for the Certificate Creation Date/Time
	 */
	private static final String ISSUED_ON_TAG = "IssuedOn";

	/**
	 * The tag for the Host Name
	 */
	private static final String HOST_NAME_TAG = "HostName";

	/**
	 * The folder in which certificates will be stored
	 */
	public static final String CERT_FOLDER = "htdocs/sslCert";
	
	private static final String CIPHERS_TAG = "Ciphers";
	
	/**
	 * The certificates
	 */
	private List<CertificateEntry> certificates = new ArrayList<CertificateEntry>();
	
	
	/**
	 * Helper function to sanitize a file name
	 * @param inputFileName	The original file name, a String
	 * @return	The sanitized version of the input file name
	 */
	public static String sanitizeFileName(String inputFileName) {
		return FileUtil2.sanitizeFileName(inputFileName, 4);
	}
	
	/**
	 * Rename cert files so file names only contain characters permitted by the sanitize function
	 */
	private void renameLegacyCertFiles() {
		FileNameFilter fnf = new FileNameFilter();
		fnf.addIncludePattern(StringDecoder.decode(""));
		File[] certFiles = new File(CERT_FOLDER).listFiles(fnf);
		if (certFiles != null) {
			for (File f : certFiles) {
				String newName = sanitizeFileName(f.getName());
				File dst = new File(CERT_FOLDER, newName);
				dst.delete();		// delete any existing file with the name we want to rename it to
				f.renameTo(dst);	// rename the original to the name we want
			}
		}		
	}
	
	/**
	 * Get a handle to the single instance SSL Certificates Store
	 */
	public static SslCertStore getInstance() {
		if (instance == null) {
			instance = new SslCertStore();
		}
		return instance;
	}
	
	
	/**
	 * Reload config if it has changed since it was last loaded
	 */
	public void reloadIfChanged() {
		File configFile = getConfigFile();
		if (this.lastLoaded < configFile.lastModified()) {
			reload();
		}
	}

	/**
	 * Reload the configuration file
	 */
	public void reload() {
		certificates = new ArrayList<CertificateEntry>();
		loadConfig();
	}
	
	public void addCertificate(String hostName, String certType, String fileName, String ciphers) {
		CertificateEntry existingCert;
		if ((existingCert = findByHost(hostName)) == null) {
			CertificateEntry ce = new CertificateEntry(hostName, certType, fileName, ciphers, System.currentTimeMillis());
			certificates.add(ce);
		}
		else {
			existingCert.issuedOn = System.currentTimeMillis();	// update created date
		}
	}

	public static File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	public List<CertificateEntry> getCertificates() {
		return certificates;
	}
	
	
	/**
	 * Loads the certificates from the config file
	 */
	private void loadConfig () {
		File configFile = getConfigFile();

		if (!configFile.exists()) {
			return;
		}
		
		if (!super.readConfigFile(configFile)) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(configFile).toString());
			return;
		}
		else {
			lastLoaded = configFile.lastModified();
		}

		Node ssl = goDeepAndGetElementNode(SSL_CERTS_TAG, 2);
		if (ssl != null) {
			NodeList certList = ssl.getChildNodes();
			for (int i=0; i < certList.getLength(); i++) {
				Node node = certList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					CertificateEntry newCert = new CertificateEntry();
					newCert.hostName = getEmbeddedNodeValue(node, HOST_NAME_TAG);
					newCert.certType = getEmbeddedNodeValue(node, CERT_TYPE_TAG);
					newCert.fileName = getEmbeddedNodeValue(node, FILE_NAME_TAG);
					newCert.ciphers  = getEmbeddedNodeValue(node, CIPHERS_TAG);
					newCert.password = getEmbeddedPassword (node, PASSWORD_TAG);	// decrypted password
					newCert.issuedOn = getEmbeddedNodeValueLong(node, ISSUED_ON_TAG, 0);
					
					certificates.add(newCert);
				}
			}			
		}
		
	}
	
	
	/**
	 * Save the certificates to the config file
	 */
	public void saveConfig () {
		
		this.document = createNewDocument();
		Node root = document.createElement(ROOT_TAG);
		document.appendChild(root);
		
		Node ssl = document.createElement(SSL_CERTS_TAG);
		
		for (CertificateEntry ce: certificates) {
			Element el = document.createElement (EMPTY_TAG);
			
			addElementWithValue(el, HOST_NAME_TAG, 	ce.hostName);
			addElementWithValue(el, CIPHERS_TAG, 	ce.ciphers);
			addElementWithValue(el, FILE_NAME_TAG, 	ce.fileName);
			addElementWithValue(el, CERT_TYPE_TAG, 	ce.certType);
			addElementWithValue(el, ISSUED_ON_TAG, 	new StringBuilder().append(ce.issuedOn).toString());

			addPasswordElement (el, PASSWORD_TAG, 	ce.password);
			
			ssl.appendChild(el);
		}
		root.appendChild(ssl);
		
		super.savePretty(getConfigFile());
	}


	/**
	 * Add all certificates to the given list
	 * @param dest	The destination List
	 * @return	The number of certificates
	 */
	public int copyCertificatesTo (List<UrlMapping> dest) {
		dest.addAll(certificates);
		return this.certificates.size();
	}
	
	private SslCertStore() {
		loadConfig();
		renameLegacyCertFiles();
	}

	
	private CertificateEntry findByHost (String hostName) {
		for (CertificateEntry ce: this.certificates) {
			if (ce.hostName.equalsIgnoreCase(hostName)) {
				return ce;
			}
		}
		return null;
	}
	

}
