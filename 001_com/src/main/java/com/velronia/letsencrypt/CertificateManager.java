package com.velronia.letsencrypt;

import com.velronia.logging.Logger2;
import com.velronia.util.FileUtils;
import com.velronia.util.OperatingSystem;
import com.velronia.util.ProcessRunner;
import com.velronia.util.TempFileManager;
import com.velronia.web.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class CertificateManager {
	protected static final String LOG_TAG = "LetsEncrypt";
	protected final static String PROPERTIES_FILE_NAME = "properties.dat";
	public static final String DIR_NAME = "letsEncrypt";

	public static final String HOST_NAME = "hostName";
	public static final String LOCATION = "location"; 
	public static final String WEB_ROOT_PATH = "webRootPath";
	public static final String CERT_FILE_PATH = "certFilePath";
	public static final String EXP_DATE = "expDate";

	public static final String REG_DATE = "regDate";
	public static final String STAGING = "staging";
	public static final String NOT_AFTER = "notAfter";
	public static final String NOT_BEFORE = "notBefore";
	public static final String RENEWAL_AFTER = "renewalAfter";
	public static final String CHALLENGE_TYPE = "challengeType";
	
	protected Properties properties = new Properties();
	
	/** Returns true if everything was set up correctly. Otherwise false. **/
	public boolean isConfigured() {
		File file1 = new File(DIR_NAME);
		if (file1.exists()) {
			File file2 = getPropertiesFile();
			return file2.exists();
		}
		return false;
	}
	
	/**
	 * Request a new certificate
	 * @param hostName		Host name for which certificate is required
	 * @param certKeyFile	Generated certificate key file
	 * @param signingRequestFile Generated certificate signing request file
	 * @param certificateFile Output file where the certificate will be saved
	 */
	public void createCertificate(String hostName, File certKeyFile, File signingRequestFile, File certificateFile) throws LetsEncryptException {
		String path = unnamed.D.k("");
		if (OperatingSystem.isUnix()) {
			path = System.getProperty(unnamed.D.k(""), unnamed.D.k(""));
			if (! new File(path).exists()) {
				throw new LetsEncryptException(unnamed.D.k(""), LetsEncryptException.CODE_113);
			}
		}
		requestCertificate(path, hostName, certKeyFile, signingRequestFile, certificateFile);
	}
	
	/**
	 * Writes the certificate key and signing request to temporary files and uses them to request a certificate. 
	 * 
	 * @param hostName	 Host name for which certificate is required
	 * @param keyFileText Text for the certificate key
	 * @param csrText	Text for certificate signing request
	 * @return A reference to the generated certificate. Caller is required to delete this file when done.
	 */
	public File issueCertificate(String hostName, String keyFileText, String csrText) throws LetsEncryptException {
		File certKeyFile = TempFileManager.getInstance().createDefaultTempFile();
		File signingRequestFile = TempFileManager.getInstance().createDefaultTempFile();
		File certificateFile = TempFileManager.getInstance().createDefaultTempFile();
		try {
			FileUtils.writeString(certKeyFile, keyFileText);
			FileUtils.writeString(signingRequestFile, csrText);
	
			createCertificate(hostName, certKeyFile, signingRequestFile, certificateFile);
		} finally {
			certKeyFile.delete();
			signingRequestFile.delete();
		}
		return certificateFile;
	}
	
	public void deleteCertFiles() {
		File dir = getPropertiesFile().getParentFile();
		if (dir.exists()) {
			Logger2.log(20000, this, unnamed.D.k(""));
			new File(dir, unnamed.D.k("")).delete();
			new File(dir, unnamed.D.k("")).delete();
			new File(dir, unnamed.D.k("")).delete();
			new File(dir, unnamed.D.k("")).delete();
		}
	}
		
	/**
	 * Returns the reference to the properties without reloading them from the disk.
	 * @return Properties stored for the certificate manager. 
	 */
	public Properties getProperties() {
		return fetchProperties(false);
	}

	/**
	 * Runs the external command built from the given path, files and host name.
	 */
	protected void requestCertificate(String path, String hostName, File certKeyFile, File certSignReqFile, File certFile) throws LetsEncryptException {
		boolean isVer3;
		if (System.getProperty(unnamed.D.k("")) == null) {
			OpenSslVersionChecker checker = new OpenSslVersionChecker();
			int result = checker.checkVersion(path);
			isVer3 = result >= 3;
			Logger2.log(10000, LOG_TAG, unnamed.D.k("") + result);
		} else {
			// An explicitly set property overrides the version check
			isVer3 = System.getProperty(unnamed.D.k(""), "false").equalsIgnoreCase(unnamed.D.k(""));
			Logger2.log(10000, LOG_TAG, unnamed.D.k("") + isVer3);
		}
		
		Logger2.log(10000, LOG_TAG, unnamed.D.k(""));		
		String command[];
		if (isVer3) {
			command = new String[] { 
					path,
					unnamed.D.k(""), unnamed.D.k(""),
					unnamed.D.k(""), unnamed.D.k(""), certKeyFile.getAbsolutePath(),
					unnamed.D.k(""), certSignReqFile.getAbsolutePath(),
					unnamed.D.k(""), certFile.getAbsolutePath(),
					unnamed.D.k(""),
					unnamed.D.k("") + hostName
			};
		} else {
			command = new String[] { 
					path,
					unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""),
					certKeyFile.getAbsolutePath(),
					unnamed.D.k(""), certSignReqFile.getAbsolutePath(),
					unnamed.D.k(""), certFile.getAbsolutePath(),
					unnamed.D.k(""),
					unnamed.D.k("") + hostName
			};
		}
		
		Logger2.log(10000, LOG_TAG, unnamed.D.k("") + FileUtils.join(command, unnamed.D.k("")));


		// Run the process
		ProcessRunner pr = new ProcessRunner();
		ByteArrayOutputStream bao = new ByteArrayOutputStream(), bae = new ByteArrayOutputStream();
		
		int exitValue;
		if (System.getProperty(unnamed.D.k(""), unnamed.D.k("")).equals(unnamed.D.k(""))) {
			exitValue = pr.runProcess(command, bao, bae, null, null, 0);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			exitValue = 1;
		}
		
		String outMsg = new String(bao.toByteArray());
		String errMsg = new String(bae.toByteArray());

		if (exitValue != 0) {
			Logger2.log(40000, this,
				unnamed.D.k("")
				+ outMsg
				+ unnamed.D.k("")
				+ errMsg
				+ unnamed.D.k("")
				+ exitValue
			);

			if (System.getProperty(unnamed.D.k(""), unnamed.D.k("")).equals(unnamed.D.k(""))) {
				try {
					Logger2.log(20000, this, unnamed.D.k(""));
					if (verifyCertificate(certKeyFile, certSignReqFile, certFile, hostName)) {
						return;
					}
				} catch (IOException e) {
					Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
				}
			}
			throw new LetsEncryptException(unnamed.D.k("") + errMsg, LetsEncryptException.CODE_113);
		}
		if (Logger2.isEnabled(LOG_TAG)) {
			Logger2.log(10000, LOG_TAG, unnamed.D.k("") + outMsg);
			Logger2.log(10000, LOG_TAG, unnamed.D.k("") + errMsg);
			Logger2.log(10000, LOG_TAG, unnamed.D.k("") + exitValue);
		}
		if (errMsg.length() > 0) {
			Logger2.log(30000, this, unnamed.D.k("") + errMsg + unnamed.D.k("") + exitValue);
		}
	}


	private boolean verifyCertificate(File certKeyFile, File certSignReqFile, File certFile, String hostName) throws IOException {
		HttpClient hc = new HttpClient();
		String url = unnamed.D.k("");
		
		String ckf = FileUtils.toEncodedPath(certKeyFile);
		String csrf = FileUtils.toEncodedPath(certSignReqFile);
		Map<String, String> m = new Hashtable<String, String>();
		m.put(unnamed.D.k(""), ckf);
		m.put(unnamed.D.k(""), csrf);
		m.put("", hostName);
		m.put(unnamed.D.k(""), FileUtils.getSystemInfo());
		
		// If we failed to obtain results or certificate is too small to be valid, then we have a problem.
		boolean setOK = !hc.downloadWithParams(certFile, url, m, 60000) 
				|| !certFile.exists()
				|| certFile.length() <= 500;

		if (setOK) {
			return false;
		}
		return true;
	}

	
	/**
	 * Saves properties in the "letsEncrypt" directory.
	 * @throws LetsEncryptException When there is an I/O problem saving the properties
	 */
	public void saveProperties() throws LetsEncryptException {
		try {
			FileOutputStream fos = new FileOutputStream(getPropertiesFile());
			properties.store(fos, unnamed.D.k(""));
			fos.close();
		} catch (IOException ioe) {
			throw new LetsEncryptException(unnamed.D.k("") + ioe.getMessage(), LetsEncryptException.CODE_112);
		}
	}

	protected void initDefaults() {
		properties.put(CERT_FILE_PATH, "");
		properties.put(REG_DATE, "");
		properties.put(EXP_DATE, "");
	}

	public File getPropertiesFile() {
		return new File(DIR_NAME, PROPERTIES_FILE_NAME);
	}
	
	/**
	 * Loads the properties from the disk, or sets the defaults if no properties file exists. 
	 * @throws IOException If there is a problem fetching the properties from disk.
	 */
	public void loadProperties() throws IOException {
		
		File dir = new File(DIR_NAME);
		if (! dir.exists()) {
			dir.mkdirs();	// Make sure that the directory exists
		}

		File properties2 = getPropertiesFile();
		if (! properties2.exists()) {
			initDefaults();
			return;
		}

		FileInputStream fin = new FileInputStream(properties2);
		this.properties.load(fin);
		fin.close();
	}

	public Properties fetchProperties(boolean reloadPropertiesFromDiskFirst) {
		if (reloadPropertiesFromDiskFirst) {
			try {
				loadProperties();
			} catch (IOException ioe) {
				Logger2.log(40000, this, unnamed.D.k("") + ioe.getMessage());
				return null;
			}
		}
		return properties;
	}
	
	/**
	 * Returns the time in milliseconds when certificate should be renewed. 
	 *  
	 *  Returns zero if there are no stored properties or they cannot be loaded.
	 * @return Time in milliseconds after when certificate may be attempted to be renewed.
	 */
	public long getRenewalAfter() {
		if (! getPropertiesFile().exists()) {
			return 0;
		}
		try {
			loadProperties();
		} catch (IOException ioe) {
			Logger2.log(40000, this, unnamed.D.k("") + ioe.getMessage());
			return 0;
		}
		String renewalAfterStr = this.properties.getProperty(RENEWAL_AFTER);
		return FileUtils.parseLongOrDefault(renewalAfterStr, 0);
	}
	
}
