package com.velronia.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

public interface CertificateService {
	public URI getUri() throws LetsEncryptException;

	public CertificateInfo getCurrentCertificate() throws LetsEncryptException;
	
	public void configure(CertificateConfig info) throws LetsEncryptException; 
	
	public File createCertificateFile(String hostName, String certKeyFileText, String certSignReqFileText) throws LetsEncryptException;
	
	public List<NameValuePair> listSettings() throws LetsEncryptException;
	
	/**
	 * Returns the properties.
	 * @param refresh If passed "true", then properties are forcefully reloaded. 
	 */
	public Properties getProperties(boolean refresh);
	public Properties getStoredProperties();
	
	public void init() throws LetsEncryptException;

	public CertificateInfo getCertificate() throws LetsEncryptException;
	
}
