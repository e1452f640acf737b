/*
 * Contract for a certificate service. Callers can configure it, initialise it, read the current
 * certificate, list its settings as name and value pairs, and turn key and signing-request text
 * into a certificate file. Every method reports failure with SynSSLException, except the two
 * properties getters.
 */
package com.velronia.letsencrypt;

import com.velronia.commons.letsencrypt.SynSSLException;
import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

public interface CertificateService {
	public URI getUri() throws SynSSLException;

	public CertificateInfo getCurrentCertificate() throws SynSSLException;
	
	public void configure(CertificateConfig info) throws SynSSLException; 
	
	/**
	 * Takes the same inputs as CertificateManager.issueCertificate: a host name plus the key and
	 * request as text, not files.
	 */
	public File createCertificateFile(String hostName, String certKeyFileText, String certSignReqFileText) throws SynSSLException;
	
	public List<NameValuePair> listSettings() throws SynSSLException;
	
	/**
	 * Returns the properties.
	 * @param refresh If passed "true", then properties are forcefully reloaded. 
	 */
	public Properties getProperties(boolean refresh);
	/**
	 * Has no refresh flag, unlike getProperties(boolean).
	 */
	public Properties getStoredProperties();
	
	public void init() throws SynSSLException;

	public CertificateInfo getCertificate() throws SynSSLException;
	
}
