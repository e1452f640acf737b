/*
 * Obtains a certificate over ACME with acme4j. prepareEntries loads or creates the account key,
 * creates the account (or finds the one for a known key), opens an order for the domains and keeps
 * the HTTP-01 challenge of every authorization not yet valid. The caller can publish those
 * challenges itself through the entry methods, or requestCertificate writes them as files under
 * the website root. fetchCertificate must follow prepareEntries on the same instance, because it
 * triggers the kept challenges and finalizes the stored order. It then writes the certificate and
 * chain to their folders.
 */
package com.velronia.synssl;

import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.AcmeResource;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Challenge;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.util.CSRBuilder;
import org.shredzone.acme4j.util.KeyPairUtils;

/**
 * The ACME conversation with a certificate authority: account, order, HTTP-01 challenges (the token
 * files are put under the web site's root), signing request and certificate download.
 */
public class CertificateRequest {

	/**
	 * Key size for newly created account and domain keys; keys already on disk are used as they
	 * are.
	 */
	private static final int KEY_SIZE = 2048;
	/**
	 * With a 2000 ms interval, 30 polls give the authority about a minute to reach a final state
	 * before waitFor gives up.
	 */
	private static final int POLL_ATTEMPTS = 30;
	private static final long POLL_INTERVAL = 2000L;

	private final File certDir;
	private final File accountDir;
	private final File keyDir;
	private final File chainDir;
	private final String websiteRootPath;
	private final String caUri;
	private final String adminEmail;

	private Order order;
	/**
	 * Filled by prepareEntries and read by index in the entry methods and in order by
	 * fetchCertificate.
	 */
	private final List<Http01Challenge> challenges = new ArrayList<Http01Challenge>();

	/** Path of the last challenge file written under the web site's root, or null */
	public String domainFilePath;

	public CertificateRequest(File certDir, File accountDir, File keyDir, File chainDir, String websiteRootPath, String caUri, String adminEmail) {
		this.certDir = certDir;
		this.accountDir = accountDir;
		this.keyDir = keyDir;
		this.chainDir = chainDir;
		this.websiteRootPath = websiteRootPath;
		this.caUri = caUri;
		this.adminEmail = adminEmail;
	}

	/**
	 * @return the terms of service that the certificate authority publishes
	 */
	public URI getAcmeUri() throws SynSSLException {
		try {
			// Opens a new Session on each call; failures, including a malformed directory URI,
			// become a SynSSLException with the metadata code.
			return new Session(caUri).getMetadata().getTermsOfService();
		} catch (AcmeException | RuntimeException e) {
			throw new SynSSLException("ACME directory " + caUri + ": " + e.getMessage(), SynSSLException.EC_META_DATA_FETCHING_ERROR, e);
		}
	}

	/**
	 * Orders a certificate for the domains and collects the HTTP-01 challenges that prove them
	 */
	public void prepareEntries(String... domainNames) throws SynSSLException {
		KeyPair accountKey = loadOrCreateKeyPair(new File(accountDir, "account.key"), SynSSLException.EC_USER_KEY_CREATION_EXCEPTION);
		Account account;
		try {
			// The terms of service are always accepted here, so preparing implies accepting the
			// terms getAcmeUri returns.
			AccountBuilder builder = new AccountBuilder().agreeToTermsOfService().useKeyPair(accountKey);
			if (adminEmail != null && !adminEmail.isEmpty()) {
				builder.addEmail(adminEmail);
			}
			account = builder.create(new Session(caUri));
		} catch (AcmeException | RuntimeException e) {
			throw new SynSSLException(e.getMessage(), SynSSLException.EC_FAILED_ACCOUNT_CREATION, e);
		}
		// Cleared only after the account step succeeded; a failed account attempt leaves the
		// previous challenges in place.
		challenges.clear();
		try {
			order = account.newOrder().domains(domainNames).create();
			for (Authorization authorization : order.getAuthorizations()) {
				// Authorizations already valid need no challenge, so getEntryCount can be 0 and
				// fetchCertificate then goes straight to the signing request.
				if (authorization.getStatus() != Status.VALID) {
					Http01Challenge challenge = authorization.findChallenge(Http01Challenge.class);
					if (challenge == null) {
						// One domain without an HTTP-01 challenge stops the whole preparation.
						throw new SynSSLException("no HTTP-01 challenge for " + authorization.getIdentifier().getDomain(), SynSSLException.EC_CHALLENGE_FAILED);
					}
					challenges.add(challenge);
				}
			}
		} catch (AcmeException e) {
			throw new SynSSLException(e.getMessage(), SynSSLException.EC_ORDER_CREATION_EXCEPTION, e);
		}
	}

	public int getEntryCount() {
		return challenges.size();
	}

	/** @return the name of the challenge file (the token) */
	public String getEntryKey(int index) {
		// index runs from 0 to getEntryCount() - 1; the token is the file name the authority
		// fetches under .well-known/acme-challenge.
		return challenges.get(index).getToken();
	}

	/** @return the content of the challenge file */
	public String getEntryValue(int index) {
		// The key authorization, which is the exact text the challenge file must serve.
		return challenges.get(index).getAuthorization();
	}

	/**
	 * Gets a certificate in one go: order, challenge files under the web site's root, certificate
	 */
	public Certificate requestCertificate(String[] domainNames) throws SynSSLException {
		prepareEntries(domainNames);
		for (int i = 0; i < getEntryCount(); i++) {
			// Example: token abc with root /srv/www gives /srv/www/.well-known/acme-challenge/abc.
			File tokenFile = new File(websiteRootPath, ".well-known/acme-challenge/" + getEntryKey(i));
			try {
				tokenFile.getParentFile().mkdirs();
				Files.write(tokenFile.toPath(), getEntryValue(i).getBytes(StandardCharsets.US_ASCII));
			} catch (IOException e) {
				throw new SynSSLException(e.getMessage(), SynSSLException.EC_GENERIC_IO_EXCEPTION, e);
			}
			// Only the last file's path is kept, and the files are not removed here.
			domainFilePath = tokenFile.getPath();
		}
		return fetchCertificate(domainNames);
	}

	/**
	 * Has the authority check the prepared challenges, then sends the signing request and downloads
	 * the certificate, which is kept with its chain in the certificate and chain folders
	 */
	public Certificate fetchCertificate(String... domainNames) throws SynSSLException {
		for (Http01Challenge challenge : challenges) {
			try {
				// Challenges are triggered and awaited one at a time, and the first one that does
				// not end VALID aborts the rest.
				challenge.trigger();
			} catch (AcmeException e) {
				throw new SynSSLException(e.getMessage(), SynSSLException.EC_TRIGGER_EXCEPTION, e);
			}
			if (waitFor(challenge, SynSSLException.EC_CHALLENGE_FAILED) != Status.VALID) {
				throw new SynSSLException("challenge " + challenge.getToken() + ": " + challenge.getStatus(), SynSSLException.EC_CHALLENGE_FAILED);
			}
		}
		// Once the domain key file exists, the same key is reused for every later request.
		KeyPair domainKey = loadOrCreateKeyPair(new File(keyDir, "domain.key"), SynSSLException.EC_DOMAIN_KEY_CREATION_EXCEPTION);
		try {
			CSRBuilder csr = new CSRBuilder();
			csr.addDomains(domainNames);
			csr.sign(domainKey);
			// Sends the signing request; the order then moves on toward VALID, which waitFor polls
			// below.
			order.execute(csr.getEncoded());
		} catch (IOException | AcmeException e) {
			throw new SynSSLException(e.getMessage(), SynSSLException.EC_CSR_CREATION_ERROR, e);
		}
		// An INVALID order ends here; a timeout has already thrown inside waitFor.
		if (waitFor(order, SynSSLException.EC_ORDER_UPDATE_EXCEPTION) != Status.VALID) {
			throw new SynSSLException("order: " + order.getStatus(), SynSSLException.EC_ORDER_UPDATE_EXCEPTION);
		}
		Certificate certificate = order.getCertificate();
		try {
			certDir.mkdirs();
			chainDir.mkdirs();
			// domain.crt holds only the leaf certificate as PEM, while chain.crt gets the full
			// chain that acme4j writes.
			try (Writer out = new FileWriter(new File(certDir, "domain.crt"))) {
				out.write(toPem(certificate.getCertificate().getEncoded()));
			}
			try (Writer out = new FileWriter(new File(chainDir, "chain.crt"))) {
				certificate.writeCertificate(out);
			}
		} catch (IOException | java.security.cert.CertificateEncodingException e) {
			throw new SynSSLException(e.getMessage(), SynSSLException.EC_GENERIC_IO_EXCEPTION, e);
		}
		LoggingFW.log(20000, this, "certificate " + certificate.getLocation() + " until " + certificate.getCertificate().getNotAfter());
		return certificate;
	}

	private Status waitFor(AcmeResource resource, int errorCode) throws SynSSLException {
		try {
			for (int i = 0; i < POLL_ATTEMPTS; i++) {
				// Status is read before the first sleep, so a resource already final returns at
				// once; update then fetches the current state from the authority.
				Status status = resource instanceof Challenge ? ((Challenge) resource).getStatus() : ((Order) resource).getStatus();
				if (status == Status.VALID || status == Status.INVALID) {
					return status;
				}
				Thread.sleep(POLL_INTERVAL);
				if (resource instanceof Challenge) {
					((Challenge) resource).update();
				} else {
					((Order) resource).update();
				}
			}
		} catch (AcmeException e) {
			throw new SynSSLException(e.getMessage(), errorCode, e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and polling ends with the same exception as a
			// timeout.
			Thread.currentThread().interrupt();
		}
		throw new SynSSLException("no answer from " + caUri, errorCode);
	}

	private KeyPair loadOrCreateKeyPair(File file, int errorCode) throws SynSSLException {
		try {
			if (file.exists()) {
				// A file that does not hold a readable key pair fails with an IOException,
				// reported under the given code.
				try (FileReader in = new FileReader(file)) {
					return KeyPairUtils.readKeyPair(in);
				}
			}
			KeyPair keyPair = KeyPairUtils.createKeyPair(KEY_SIZE);
			// The parent folder is created so the first run also works when the folders do not
			// exist yet.
			file.getParentFile().mkdirs();
			try (FileWriter out = new FileWriter(file)) {
				KeyPairUtils.writeKeyPair(keyPair, out);
			}
			return keyPair;
		} catch (IOException e) {
			throw new SynSSLException(e.getMessage(), errorCode, e);
		}
	}

	private static String toPem(byte[] der) {
		// A MIME encoder with 64-character lines and newline separators gives the PEM layout. It
		// adds no newline after the last line, which is why one is written before the footer.
		return "-----BEGIN CERTIFICATE-----\n" + java.util.Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END CERTIFICATE-----\n";
	}
}
