/*
 * Obtains a certificate for a host by writing CSR and key text to temporary files and running an
 * external client process, with an HTTP download as a possible fallback. Settings are kept in a
 * properties file under a letsEncrypt directory relative to the working directory.
 * generateCertFile2 calls obtainCertificate, which picks the client path and hands off to
 * runLetsEncryptClient. That method picks one of two argument layouts, runs the process, and on
 * failure may try downloadCertificate before throwing. The properties field is shared by the
 * property methods: loadProperties fills it in place, and only saveProperties writes it to disk.
 */
package com.velronia.commons.letsencrypt;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Platform;
import com.velronia.util.ProcessRunner;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class LetsEncryptCertificates {

	public static final String HOST_NAME_KEY = "hostName";
	public static final String LOCATION_KEY = "location";
	public static final String CERT_FILE_PATH_KEY = "certFilePath";
	public static final String STAGING_KEY = "staging";
	protected static final String PROPERTIES_FILE_NAME = "properties.dat";
	public static final String EXP_DATE_KEY = "expDate";
	public static final String LETS_ENCRYPT_DIR = "letsEncrypt";
	public static final String CHALLENGE_TYPE_KEY = "challengeType";
	protected static final String LOG_TAG = "LetsEncrypt";

	public static final String NOT_AFTER_KEY = "notAfter";
	/**
	 * Shared settings object; getProperties hands out this instance itself rather than a copy.
	 */
	protected Properties properties = new Properties();
	public static final String REG_DATE_KEY = "regDate";
	public static final String RENEWAL_AFTER_KEY = "renewalAfter";
	public static final String NOT_BEFORE_KEY = "notBefore";

	public static final String WEB_ROOT_PATH_KEY = "webRootPath";

	/**
	 * Returns 0 when the properties file is absent or cannot be read; otherwise it returns the
	 * renewalAfter value, with parseLongOrDefault falling back to 0.
	 */
	public long getRenewalAfter() {
		if (!getPropertiesFile().exists()) {
			return 0;
		}
		try {
			loadProperties();
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return 0;
		}
		return FileUtils.parseLongOrDefault(properties.getProperty(RENEWAL_AFTER_KEY), 0L);

	}

	/**
	 * Obtains the certificate into a third temporary file and returns that file, which the caller
	 * then owns.
	 */
	public File generateCertFile2(final String hostName, final String csrFileContent, final String keyFileContent) throws SynSSLException {
		final File csrFile = TempFileManager.getInstance().newTempFileDefault();
		final File keyFile = TempFileManager.getInstance().newTempFileDefault();
		final File resultFile = TempFileManager.getInstance().newTempFileDefault();
		try {
			FileUtils.writeFile(csrFile, csrFileContent);
			FileUtils.writeFile(keyFile, keyFileContent);

			obtainCertificate(hostName, csrFile, keyFile, resultFile);

		} finally {
			// The CSR and key copies are removed whether or not obtainCertificate throws; the
			// result file is left in place.
			csrFile.delete();
			keyFile.delete();
		}
		return resultFile;
	}

	public void loadProperties() throws IOException {
		// The directory is created before the file check, so a later saveProperties has a
		// directory to write into.
		File letsEncryptFile = new File("letsEncrypt");
		if (!letsEncryptFile.exists()) {
			letsEncryptFile.mkdirs();
		}
		if (!getPropertiesFile().exists()) {
			// With no file yet, the three default keys exist in memory only; nothing reaches disk
			// until saveProperties.
			initDefaultProperties();
			return;
		}
		final FileInputStream fis = new FileInputStream(getPropertiesFile());
		// Properties.load adds to the existing map without clearing it, so keys set earlier and
		// absent from the file remain.
		properties.load(fis);
		fis.close();
	}

	/**
	 * Sends the CSR text, key text, host name and local address as request parameters and allows
	 * 60000 ms for the download.
	 */
	private boolean downloadCertificate(final File csrFile, final File keyFile, final File resultFile, String hostName) throws IOException {

		final HttpClient client = new HttpClient();
		final String url = StringDecoder.decode("");
		final String csrBase64 = FileUtils.readFileAsString(csrFile);
		final String keyBase64 = FileUtils.readFileAsString(keyFile);

		final Map parameters = new Hashtable();
		parameters.put(StringDecoder.decode(""), csrBase64);
		parameters.put("", keyBase64);
		parameters.put("", hostName);
		parameters.put(StringDecoder.decode(""), FileUtils.getLocalAddress());

		boolean success = client.downloadFile(resultFile, url, parameters, 60000);

		// Success needs the client to report success and a result file over 500 bytes; a 300-byte
		// reply, for example, counts as failure.
		if (success && resultFile.exists() && resultFile.length() > 500) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null if loading fails; with loadIt false it returns the in-memory properties without
	 * touching disk.
	 */
	public Properties getProperties(final boolean loadIt) {
		if (loadIt) {
			try {
				loadProperties();
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				return null;
			}
		}
		return properties;
	}

	/**
	 * Builds a new File for letsEncrypt/properties.dat on each call, without checking that it
	 * exists.
	 */
	public File getPropertiesFile() {
		return new File("letsEncrypt", "properties.dat");
	}

	/**
	 * Runs the external client for one domain, writing the certificate into resultFile, and throws
	 * SynSSLException code 113 when neither the process nor the fallback succeeds.
	 */
	protected void runLetsEncryptClient(final String defaultCertbotDir, final String domainName, final File csrFile, final File keyFile, final File resultFile)
			throws SynSSLException {
		String certbotDir = defaultCertbotDir;
		boolean isNew = false;
		// Without the override property, the detected version picks the layout: version 3 or
		// higher selects the new layout, while 2 selects the old one.
		if (System.getProperty(StringDecoder.decode("")) == null) {
			final int version = new OpenSSLVersionChecker().checkVersion(certbotDir);
			isNew = version >= 3;
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + version);
		} else {
			// With the property set, its value (default "false") is compared case-insensitively
			// against a fixed string to pick the layout.
			isNew = System.getProperty(StringDecoder.decode("")
					, "false").equalsIgnoreCase(StringDecoder.decode("")) ;
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + isNew);
		}
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));

		String[] cmd;
		// The new layout has twelve arguments, one more option ahead of the CSR path than the old
		// layout's eleven; both end with the domain appended to an option string.
		if (isNew) {
			cmd = new String[] { certbotDir, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
					csrFile.getAbsolutePath(), StringDecoder.decode(""), keyFile.getAbsolutePath(), StringDecoder.decode(""), resultFile.getAbsolutePath(),
					StringDecoder.decode(""),
					StringDecoder.decode("") + domainName };
		} else {
			cmd = new String[] { certbotDir, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), csrFile.getAbsolutePath(),
					StringDecoder.decode(""), keyFile.getAbsolutePath(), StringDecoder.decode(""), resultFile.getAbsolutePath(), StringDecoder.decode(""),
					StringDecoder.decode("")
							+ domainName };
		}
		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + FileUtil2.joinArray(cmd, StringDecoder.decode("")));

		ProcessRunner runner = new ProcessRunner();
		ByteArrayOutputStream sbo = new ByteArrayOutputStream();
		ByteArrayOutputStream sbe = new ByteArrayOutputStream();

		int exitCode;
		// The process runs only when this system property matches; otherwise exitCode is set to 1,
		// which forces the failure branch below.
		if (System.getProperty(StringDecoder.decode("")
				, StringDecoder.decode(""))
				.equals(StringDecoder.decode(""))) {
			exitCode = runner.runProcess(cmd, sbo, sbe, null, null, 0);
			try {
				// Waits 2000 ms after the process returns; an interrupt is printed and execution
				// continues.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			exitCode = 1;
		}

		String sbResult = new String(sbo.toByteArray());
		String sbError = new String(sbe.toByteArray());
		if (exitCode != 0) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + sbResult + StringDecoder.decode("") + sbError + StringDecoder.decode("") + exitCode);
			// The download is tried only when a second system property matches; a successful
			// download returns with no exception.
			if (System.getProperty(StringDecoder.decode("")
					,StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
				// fall back to downloading the certificate over HTTP
				try {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
					if (downloadCertificate(csrFile, keyFile, resultFile, domainName)) {
						return;
					}
				} catch (IOException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				}
			}
			// Reached when the fallback is disabled, returns false or throws IOException; the
			// process's stderr is put into the message.
			throw new SynSSLException(StringDecoder.decode("") + sbError, 113);
		} else {
			if (LoggingFW.isDebugEnabled(LOG_TAG)) {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + sbResult);
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + sbError);
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + exitCode);
			}
			// A zero exit code with stderr output still counts as success, but that output is
			// logged at level 30000.
			if(sbError.length() > 0) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + sbError + StringDecoder.decode("") + exitCode);
			}
		}
	}

	public void obtainCertificate(final String domainName, final File csrFile, final File keyFile, final File resultFile)
			throws SynSSLException {
		String certbotDir = StringDecoder.decode("");
		// On this platform branch, the client path comes from a system property with a default and
		// must exist; otherwise code 113 is thrown before any process runs.
		if (Platform.isOsCheckZero()) {
			certbotDir = System.getProperty(StringDecoder.decode(""),
					StringDecoder.decode(""));
			if (!new File(certbotDir).exists()) {
				throw new SynSSLException(StringDecoder.decode(""), 113);
			}
		}
		runLetsEncryptClient(certbotDir, domainName, csrFile, keyFile, resultFile);
	}

	public Properties getProperties() {
		return getProperties(false);
	}

	/**
	 * Overwrites the properties file with the in-memory map; an IOException is rethrown as
	 * SynSSLException code 112.
	 */
	public void saveProperties() throws SynSSLException {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(getPropertiesFile());
			properties.store(fos, StringDecoder.decode(""));
			fos.close();
		} catch (IOException e) {
			throw new SynSSLException(StringDecoder.decode("") + e.getMessage(), 112);
		}
	}

	public void deleteCertFiles() {
		File file = getPropertiesFile();
		File dir = file.getParentFile();
		// Returns without action if the directory is missing; each delete's result is ignored, so
		// absent files cause no error.
		if (!dir.exists()) {
			return;
		}
		LoggingFW.log(20000, this, StringDecoder.decode(""));
		new File(dir, StringDecoder.decode("")).delete();
		new File(dir, StringDecoder.decode("")).delete();
		new File(dir, StringDecoder.decode("")).delete();
		new File(dir, StringDecoder.decode("")).delete();
	}

	/**
	 * Sets regDate, expDate and certFilePath to empty strings in memory.
	 */
	protected void initDefaultProperties() {
		properties.put(REG_DATE_KEY, "");
		properties.put(EXP_DATE_KEY, "");
		properties.put(CERT_FILE_PATH_KEY, "");
	}

	/**
	 * True only when both the letsEncrypt directory and its properties file exist.
	 */
	public boolean isInitialized() {
		if (!new File("letsEncrypt").exists()) {
			return false;
		}
		return getPropertiesFile().exists();
	}
}
