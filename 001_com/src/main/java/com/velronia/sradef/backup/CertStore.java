/*
 * Keeps the SSL certificate entries in memory and persists them as XML in a file under the home
 * directory. Creating the singleton loads that file and renames matching files in the certificate
 * directory to their stored names. addCertificate changes only the list, so saveCertificates must
 * write it out, while reload and reloadIfChanged replace the list from disk. Entries reuse
 * BackupInfo fields: name is the host, tag the ciphers, description the file name, path the type,
 * size the issue time and folder the password.
 */
package com.velronia.sradef.backup;

import com.velronia.common.config.AbstractConfig;
import com.velronia.logging.Logger2;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.server.WebAppInfo;
import com.velronia.util.FileUtils;
import com.velronia.util.PatternFileFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import unnamed.StringDecoder;

/**
 * An abstraction for storing credential information for running secured
 * SSL server
 *
 */
public class CertStore extends AbstractConfig {

	private static final String PASSWORD = "Password";
	private static final String SSL_CERTS = "SSLCerts";
	private static final String CERT_TYPE = "CertType";
	private List<BackupInfo> certificates;
	private static final String ISSUED_ON = "IssuedOn";
	private static CertStore instance = null;
	/**
	 * Modification time of the cert file at the last successful load, which reloadIfChanged
	 * compares against; it stays 0 until a load succeeds.
	 */
	private long loadedTime = 0l;
	private static final String FILE_NAME = "FileName";
	public static final String CERT_DIR = "htdocs/sslCert";
	private static final String CERTIFICATES = "Certificates";
	private static final String EMPTY_TEXT = "";
	private static final String HOST_NAME = "HostName";
	private static final String CIPHERS = "Ciphers";

	/**
	 * @return the instance of the Cert Store manager
	 */
	public static CertStore getInstance() {
		if (instance == null) instance = new CertStore();
		return instance;
	}

	/**
	 * @param list a List to which the certificate entries are added
	 * @return the number of certificate entries
	 */
	public int fillInfos(List<WebAppInfo> list) {
		// Adds the live entries to the caller's list and returns the certificate count, not the
		// list's new size.
		list.addAll(certificates);
		return certificates.size();

	}

	private CertStore() {
		certificates = new ArrayList<BackupInfo>();
		loadCertificates();
		normalizeCertFiles();
	}
	
	public void addCertificate(String name, String ciphers, String fileName, String password) {		
		BackupInfo bi = findByHostName(name);
		// Host names match case-insensitively, so adding an existing host only refreshes its
		// timestamp and keeps its ciphers, file and password.
		if (bi == null) {
			bi = new BackupInfo (name, ciphers, fileName,  password, System.currentTimeMillis());
			certificates.add(bi);
		} else {
			bi.size = System.currentTimeMillis();
		}
	}

	private void normalizeCertFiles() {
		PatternFileFilter pff = new PatternFileFilter();
		pff.addInclude(StringDecoder.decode(""));
		File[] files = new File(CERT_DIR).listFiles(pff);
		if (files != null) {
			for (File file : files) {
				File dest = new File(CERT_DIR, getStoredName(file.getName())) ;
				// Any existing target is deleted first because File.renameTo may fail when the
				// destination exists.
				dest.delete();
				file.renameTo(dest);
			}
		}
		
	}

	public void saveCertificates() {
		// Rebuilds the whole document from the list each time, so entries no longer in the list
		// are dropped from the file.
		doc = createDocument();
		Node parent = doc.createElement(CERTIFICATES);
		doc.appendChild(parent);
		Node root = doc.createElement(SSL_CERTS);
		
		for (BackupInfo info : certificates) {
			Element el = doc.createElement(EMPTY_TEXT);
			addTextChild(el, HOST_NAME, info.name);
			addTextChild(el, CIPHERS, info.tag);
			addTextChild(el, FILE_NAME, info.description);
			addTextChild(el, CERT_TYPE, info.path);		
			
			addTextChild(el, ISSUED_ON, "" + info.size);
			// The password is written through addSecureChild and read back with
			// getSecureChildText, unlike the plain text fields.
			addSecureChild(el, PASSWORD, info.folder);					
		
			root.appendChild(el);
		}
		parent.appendChild(root);
		
		saveDocument(getCertFile());

	}
	
	public static String getStoredName(String unique) {
		return FileUtils.truncate(unique , 4);
	}

	private void loadCertificates() {
		File file = getCertFile();
		// A missing file leaves the list empty and loadedTime unchanged, and a file that fails to
		// parse is logged and skipped the same way.
		if (!file.exists()) return;
		if (!loadDocument(file)) {
			Logger2.log(40000, this, StringDecoder.decode("") + file);
			return;
		}
		loadedTime = file.lastModified();
		Node root = findNode(SSL_CERTS, 2);
		if (root != null) {
			NodeList children = root.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					
					BackupInfo info = new BackupInfo();
					info.name = getChildText(node, HOST_NAME);
					info.path = getChildText(node, CERT_TYPE);
					
					info.description = getChildText(node, FILE_NAME);
					info.tag = getChildText(node, CIPHERS);

					info.folder = getSecureChildText(node, PASSWORD);
					info.size = getChildLong(node, ISSUED_ON, 0);
					certificates.add(info);							
				}
			}
		}

	}

	/**
	 * @return the list of certificate entries
	 */
	public List<BackupInfo> getCertificates() {
		return certificates;
	}

	public void reload() {
		certificates = new ArrayList<BackupInfo>();
		loadCertificates();

		
	}
	
	private BackupInfo findByHostName(String name) {
		for (BackupInfo bi : certificates) {
			if (bi.name.equalsIgnoreCase(name)) return bi;
		}
		return null;
	}

	/**
	 * @return the file where the cert info is stored
	 */
	public static File getCertFile() {
		return new File(ServerConfig.getInstance().getHomeDirPath(), StringDecoder.decode(""));
	}

	public void reloadIfChanged() {
		File certFile = getCertFile();
		// Example: the list was loaded at time 1000 and the file is now modified at 2000, so it is
		// reloaded; a missing file reports 0 and never triggers a reload.
		if (loadedTime < certFile.lastModified()) reload();		
	}

}
