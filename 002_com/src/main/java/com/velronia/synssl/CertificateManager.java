/*
 * Runs an ACME certificate lifecycle for one configured domain. configure turns the lookup strings
 * into four working subdirectories and loads the stored properties. getEntries, getCertificateInfo
 * and getCertificate each contact the CA through a CertificateRequest only when renewalTime falls
 * within seven days from now. updateCertInfo copies the issued certificate's dates and location
 * into certInfo and the inherited properties map. getCertificate fetches only after getEntries has
 * assigned entries, and it uses whichever acmeClient the latest getEntries or getCertificateInfo
 * call created.
 */
package com.velronia.synssl;

import com.velronia.commons.letsencrypt.AcmeResource;
import com.velronia.commons.letsencrypt.LetsEncryptCertificates;
import com.velronia.commons.letsencrypt.LookupStrings;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.NamePair;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.shredzone.acme4j.Certificate;

public class CertificateManager extends LetsEncryptCertificates implements CertificateService {

	private String adminEmail;
	private long createdTime;
	private long renewalTime;
	private String domainName;
	private String caUri;
	private String workingDirPath;
	private String websiteRootPath;
	private File accountDir;
	private File certDir;
	private File chainDir;
	private File keyDir;
	/**
	 * Stays null until getEntries runs; getCertificate reads it as its gate for fetching.
	 */
	private List<NamePair> entries = null;
	private AcmeResource certInfo;
	/**
	 * Replaced by getEntries and getCertificateInfo on each renewal pass and read by
	 * getCertificate, so the call order decides which request object is used.
	 */
	private CertificateRequest acmeClient;

	@Override
	public URI getAcmeUri() throws SynSSLException {
		// Builds a fresh request each call rather than reusing acmeClient.
		CertificateRequest synacme4j = new CertificateRequest(certDir, accountDir, keyDir, chainDir, websiteRootPath, caUri, adminEmail);
		return synacme4j.getAcmeUri();
	}

	@Override
	public File generateCertFile(String domainName, String certFileName, String overwrite) throws SynSSLException {
		// The file is resolved against the working directory, and any old copy is deleted so the
		// size check below reflects only this run's output.
		File cFile = new File(workingDirPath, certFileName);
		if (cFile.exists()) {
			cFile.delete();
		}

		try {
			// Canonical paths are tried first; if an IOException is thrown, it is logged and the
			// client is rerun with the paths as given.
			runLetsEncryptClient(domainName, overwrite, chainDir.getCanonicalFile(), accountDir.getCanonicalFile(), cFile.getCanonicalFile());
		} catch (IOException e) {
			LoggingFW.log(40000, this, unnamed.M.B("") + e.getMessage());
			runLetsEncryptClient(domainName, overwrite, chainDir, accountDir, cFile);
		}

		// The path is stored and saved before the check below, so it persists even when the file
		// turns out missing or empty.
		properties.put("certFilePath", cFile.getAbsolutePath());
		saveProperties();

		// A missing or zero-length file counts as failure, with error code 113.
		if (!cFile.exists() || cFile.length() == 0) {
			throw new SynSSLException(unnamed.M.B(""), 113);
		}

		return cFile;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public String getWorkingDirPath() {
		return workingDirPath;
	}

	public String getDomainName() {
		return domainName;
	}

	public AcmeResource getCertInfo() {
		return certInfo;
	}

	/**
	 * Replaces certInfo with a new resource over the same directories, then records regDate as the
	 * current time and stores expiry (as both expDate and notAfter), issue time and location, all
	 * in epoch milliseconds.
	 */
	private void updateCertInfo(org.shredzone.acme4j.Certificate cert) {
		certInfo = new AcmeResource(chainDir.getPath(), keyDir.getPath(), accountDir.getPath());

		long now = System.currentTimeMillis();
		long notAfter = cert.getCertificate().getNotAfter().getTime();
		certInfo.setExpiresAt(notAfter);
		certInfo.setIssuedAt(cert.getCertificate().getNotBefore().getTime());
		certInfo.setUrl(cert.getLocation());

		properties.put("regDate", now + "");
		properties.put("expDate", notAfter + "");
		properties.put("notAfter", certInfo.getExpiresAt() + "");
		properties.put("notBefore", certInfo.getIssuedAt() + "");
		properties.put("location", certInfo.getUrl() + "" == null ? "" : certInfo.getUrl().toString());
	}

	@Override
	public AcmeResource getCertificateInfo() throws SynSSLException {

		// Only act when the renewal time falls within the next seven days
		Calendar current = Calendar.getInstance();
		current.add(Calendar.DAY_OF_MONTH, 7);
		long currentTime = current.getTimeInMillis();

		// Example: renewalTime is day 10 and today is day 4, so 4 + 7 = 11 >= 10 and a new
		// certificate is requested.
		if (currentTime >= renewalTime) {
			acmeClient = new CertificateRequest(certDir, accountDir, keyDir, chainDir, websiteRootPath, caUri, adminEmail);
			String[] domainNames = null;
			// Splitting needs a '|' past position 0: "a.com|b.com" is tokenized, while "a.com"
			// becomes a one-element array.
			if (domainName.indexOf('|') > 0) {
				Tokenizer tokenizer = new Tokenizer(domainName, "");
				domainNames = tokenizer.getTokens(true);
			} else {
				domainNames = new String[1];
				domainNames[0] = domainName;
			}

			// All names go into a single request, and the returned certificate refreshes certInfo
			// and the properties.
			Certificate certificate = acmeClient.requestCertificate(domainNames);
			updateCertInfo(certificate);

			// Delete the domain file, if any
			if (acmeClient.domainFilePath != null) {
				File domainFile = new File(acmeClient.domainFilePath);
				domainFile.delete();
			}
		} 

		// Outside the renewal window this is the certInfo from configure or the last update.
		return certInfo;
	}

	public Long getRenewalTime() {
		return renewalTime;
	}

	@Override
	public AcmeResource getCertificate() throws SynSSLException {
		Calendar current = Calendar.getInstance();
		current.add(Calendar.DAY_OF_MONTH, 7);
		long currentTime = current.getTimeInMillis();

		if (currentTime >= renewalTime) {
			if (entries != null) {
				// Fetches by the single configured domainName string, not by the split names.
				Certificate cert = acmeClient.fetchCertificate(domainName);
				updateCertInfo(cert);
			}
		}

		return certInfo;

	}

	@Override
	public void configure(LookupStrings ls) throws SynSSLException {
		domainName = ls.getDomainName();
		adminEmail = ls.getAdminEmail();
		workingDirPath = ls.getWorkingDirPath();
		websiteRootPath = ls.getWebsiteRootSirPath();

		caUri = ls.getCertificateAuthorityURI();

		// All four directories sit directly under the working directory.
		certDir = new File(workingDirPath + File.separatorChar + unnamed.M.B(""));
		accountDir = new File(workingDirPath + File.separatorChar + unnamed.M.B(""));
		keyDir = new File(workingDirPath + File.separatorChar + unnamed.M.B(""));
		chainDir = new File(workingDirPath + File.separatorChar + unnamed.M.B(""));
		// certInfo is set here so the getters return a resource before any request runs.
		certInfo = new AcmeResource(chainDir.getPath(), keyDir.getPath(), accountDir.getPath());

		try {
			// A load failure is wrapped as a SynSSLException with code 112.
			loadProperties();
		} catch (IOException e) {
			throw new SynSSLException(unnamed.M.B("") + e.getMessage(), 112);
		}
	}

	/**
	 * Leaves every field unset, so configure must run before any other method.
	 */
	public CertificateManager() {
	}

	public CertificateManager(LookupStrings ls) throws SynSSLException {
		configure(ls);
	}

	@Override
	public List<NamePair> getEntries() throws SynSSLException {
		// This local list shadows the field; it is assigned to the field below even when empty,
		// which opens the gate in getCertificate.
		List<NamePair> entries = new ArrayList<NamePair>();
		Calendar current = Calendar.getInstance();
		current.add(Calendar.DAY_OF_MONTH, 7);
		long currentTime = current.getTimeInMillis();

		if (currentTime >= renewalTime) {
			acmeClient = new CertificateRequest(certDir, accountDir, keyDir, chainDir, websiteRootPath, caUri, adminEmail);
			acmeClient.prepareEntries(domainName);
			int count = acmeClient.getEntryCount();
			// Copies the request's key/value pairs by index, in order.
			for (int i = 0; i < count; i++) {
				NamePair pair = new NamePair(acmeClient.getEntryKey(i), acmeClient.getEntryValue(i));
				entries.add(pair);
			}

		} 

		this.entries = entries;
		return entries;
	}

}
