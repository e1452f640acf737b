/*
 * Declares certificate operations: building a certificate file from host name, CSR and key text,
 * reading and saving properties, listing name pairs, reading the ACME URI, and configuring from
 * lookup strings.
 */
package com.velronia.commons.letsencrypt;

import java.io.File;
import java.net.URI;
import java.util.List;
import java.util.Properties;

public interface CertificateService {
	File generateCertFile(final String hostName, final String csrFileContent, final String keyFileContent) throws SynSSLException;

	AcmeResource getCertificate() throws SynSSLException;

	void saveProperties() throws SynSSLException;

	Properties getProperties();

	List<NamePair> getEntries() throws SynSSLException;

	AcmeResource getCertificateInfo() throws SynSSLException ;

	URI getAcmeUri() throws SynSSLException ;

	Properties getProperties(final boolean loadIt) ;

	void configure(LookupStrings lookups) throws SynSSLException ;

}
