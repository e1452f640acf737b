/*
 * Runs a web wizard that obtains, installs and renews a TLS certificate through an ACME client
 * (CertificateService) loaded by reflection. handleRequest reads an action parameter and
 * dispatches to one step method; each step returns a ConfigEntry with a message, success flag and
 * target page, and handleRequest then fills page attributes and redirects. Between requests the
 * HTTP session carries state: startIssuance stores SessionParams, handleCertificateCheck stores
 * the configured client for DNS challenges, and resumeSession reads both back. Properties kept by
 * CertificateManager (challengeType, hostName, webRootPath, staging, renewalAfter) link this
 * wizard to renewCertificate, which runs on background threads and mails the administrator through
 * subclass hooks.
 */
package com.velronia.sradef.handlers;

import com.velronia.sradef.backup.ConfigEntry;
import com.velronia.sradef.backup.Reporter;
import com.velronia.sradef.backup.ShutdownHooks;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.letsencrypt.CertificateConfig;
import com.velronia.letsencrypt.CertificateManager;
import com.velronia.letsencrypt.CertificateService;
import com.velronia.letsencrypt.LetsEncryptException;
import com.velronia.letsencrypt.NameValuePair;
import com.velronia.logging.Logger2;
import com.velronia.common.config.XmlConfig;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.net.http.HttpFetcher;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.FileUtils;
import com.velronia.util.OperatingSystem;
import com.velronia.util.TempFileManager;
import com.velronia.web.HttpClient;
import com.velronia.common.exceptions.ProcessingException;
import com.velronia.common.exceptions.StoreException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Subclasses supply the keystore and certificate file names, the server URL and the mail hook; the
 * request field used throughout is inherited from BaseHandler.
 */
public abstract class LetsEncryptHandler extends BaseHandler {
	/**
	 * Negative status codes; of these, only fetchChallenge returns any, namely ERROR_GENERIC and
	 * ERROR_RENEWAL.
	 */
	public static final int ERROR_IO=-7;
	public static final int ERROR_DOMAIN=-4;
	public static final int ERROR_INVALID_PARAMS=-100;
	public static final int ERROR_TIMEOUT = -5;
	public static final int ERROR_CERTIFICATE=-3;
	public static final int ERROR_GENERIC=-1;
		
	private static final String LOG_TAG = "LetsEncHandler";
	/**
	 * Read once at class initialization, so a later change to the system property has no effect;
	 * the same value protects every keystore written here and is also saved into Settings.
	 */
	protected static final String KEYSTORE_PASSWORD = System.getProperty("password", "password");
	/**
	 * Set by startIssuance and read by handleCertificateCheck and resumeSession.
	 */
	protected static final String SESSION_PARAMS_KEY = "LetsEncryptSessionParams";
	/**
	 * Set only by handleCertificateCheck on the DNS path, so resumeSession can finish with the
	 * same configured client.
	 */
	protected static final String SESSION_WORKER_KEY = "LetsEncryptSessionWorker";
	protected static final String INTRO_PAGE="LetsEncryptIntro.jsp";
	protected static final String THANKS_PAGE="LetsEncryptThanks.jsp";
	protected static final String DEFAULT_WEB_ROOT="htdocs/webapps/ROOT";
	protected static final int MAX_RETRIES=3;
	/**
	 * "self" always probes DEFAULT_WEB_ROOT, while "other" uses a directory the user supplies,
	 * which handleConfigure checks first.
	 */
	protected static final String CHALLENGE_DNS="dns";
	protected static final String CHALLENGE_SELF="self";
	protected static final String CHALLENGE_OTHER="other";
	
	/**
	 * fetchChallenge returns this when the probe service reports a positive status other than 200.
	 */
	public static final int ERROR_RENEWAL = -2;
	public static final int ERROR_STORAGE = -6;
	/**
	 * Non-arg constructor. This constructor does not initialize the request member.
	 */
	public LetsEncryptHandler() {
		
	}
	
	/**
	 * Creates the new request handler with the argument request object.
	 * @param request the request object.
	 */
	public LetsEncryptHandler( HttpServletRequest request) {
		// The renewal path (renewCertificate and the methods it calls) never touches request, so
		// it works on an instance made with the no-arg constructor; the wizard steps do need it.
		this.request = request;
	}
	
	/**
	 * Completes a pending request using the worker and parameters kept in the session.
	 * @return
	 */
	protected ConfigEntry resumeSession() {
		// Second half of the DNS flow: both session objects must be present, or the user goes back
		// to the intro page with a message.
		ConfigEntry result = new ConfigEntry();
		CertificateService worker = (CertificateService) request.getSession().getAttribute(SESSION_WORKER_KEY);
		
		SessionParams sessionParams = (SessionParams) request.getSession().getAttribute(SESSION_PARAMS_KEY);
		
		if (sessionParams == null || worker == null) {
			result.setMessage(unnamed.D.k(""));
			result.setRedirect(INTRO_PAGE);
			return result;
		}
		try {
			// init() comes before the keystore is written; settings are saved only when the client
			// really produced the file.
			worker.init();
			File f = worker.createCertificateFile( getKeystoreDirectory(), getKeystoreFileName(), KEYSTORE_PASSWORD);			
			if (f.exists()) {
				saveCertificateSettings(f, sessionParams);
			}
		} catch (LetsEncryptException e) {
			Logger2.log (40000, this, 	unnamed.D.k("")+e.getMessage() + unnamed.D.k("") + e.getCode());
			result.setMessage(e.getMessage());
			result.setRedirect(INTRO_PAGE);
			return result;
		} catch (StoreException e) {
			Logger2.log (40000, this, 	unnamed.D.k("")+e.getMessage());
			result.setMessage(e.getMessage());
			result.setRedirect(INTRO_PAGE);
			return result;						
		}
		
		// Reached even when no file was produced; it stores the properties that drive later
		// renewal and redirects to the thanks page.
		this.saveCertificateSettings( true,result, sessionParams, worker);
		return result;
	}
	
	/**
	 * Same as the default action except that it does not start the background setup.
	 */
	protected ConfigEntry startRequest() {
		return loadConfiguration();
	}
	
	/**
	 * Runs the possibly slow renewal in the request thread and maps its codes 0 to 4 to a message;
	 * any other code leaves the message unset. The target is always the intro page.
	 */
	protected ConfigEntry checkStatus() {
		ConfigEntry result = new ConfigEntry();
		int status = renewCertificate();
		if (status == 0) {
			result.setMessage(unnamed.D.k(""));
		} else if (status==1) {
			result.setMessage(unnamed.D.k(""));
		} else if (status==2) {
			result.setMessage(unnamed.D.k(""));
		} else if (status==3) {
			result.setMessage(unnamed.D.k(""));
		} else if (status==4) {
			result.setMessage(unnamed.D.k(""));
		}
		result.setRedirect(INTRO_PAGE);
		return result;
	}
	
	/**
	 * Does nothing on systems other than Windows; on Windows it returns at once, leaving the work
	 * to an unjoined thread whose failures are only logged.
	 */
	public void startBackgroundSetup(){
		// Installs openssl in the background unless it is already present.
		if (OperatingSystem.isWindows() ){
			if (new File (unnamed.D.k("") ,unnamed.D.k("")).exists()){
				return;
			}			
			Runnable r = new Runnable(){
				public void run() {
					installOpenssl();
				}				
			};
			new Thread (r).start();
		}
	}
	
	/**
	 * Builds the message sent to the administrator about a renewal. For challenges other than DNS, a file in
	 * the home directory supplies the text when it exists and can be read.
	 * @param hostName
	 * @param challengeType
	 * @param challenge error text, used when isException is false
	 * @param isException
	 * @param success
	 * @return
	 */
	protected String buildChallengeValue(final String hostName, final String challengeType, String challenge, boolean isException, boolean success){
		// DNS renewals cannot be automated, so they always get the same text pointing at the
		// server URL, whatever the flags say.
		if (challengeType.equalsIgnoreCase(CHALLENGE_DNS)) {
			return unnamed.D.k("") + getServerUrl2() + unnamed.D.k("") + unnamed.D.k("");
		}
		// Three cases follow: a successful renewal (isException and success), isException without
		// success, and a failure, where the error text is appended. In each, a message file in the
		// home directory wins when it can be read.
		if (isException) {				
			if (success){
				// A read failure is logged and the built-in text is used instead, so a bad file
				// never stops the notification.
				File messageFile= new File (ServerConfig.getInstance().getHomeDirPath(), unnamed.D.k(""));
				if (messageFile.exists()) {
					try {
						return FileUtils.readFile (messageFile);
					} catch (IOException e) {
						Logger2.log( 40000, this, unnamed.D.k("")+messageFile+unnamed.D.k("") +  e.getMessage());
					}
				}
				return unnamed.D.k("") + hostName + unnamed.D.k("") + getServerUrl2() + unnamed.D.k("");
			}
			File messageFile= new File (ServerConfig.getInstance().getHomeDirPath(), unnamed.D.k(""));
			if (messageFile.exists()) {
				try {
					return FileUtils.readFile (messageFile);
				} catch (IOException e) {
					Logger2.log( 40000, this, unnamed.D.k("")+messageFile+unnamed.D.k("") +  e.getMessage());
				}
			}
			return unnamed.D.k("") + hostName + unnamed.D.k("") + unnamed.D.k("") + getServerUrl2() + unnamed.D.k("");
		}
		File messageFile= new File (ServerConfig.getInstance().getHomeDirPath(), unnamed.D.k(""));
		if (messageFile.exists()) {
			try {
				return FileUtils.readFile (messageFile);
			} catch (IOException e) {
				Logger2.log( 40000, this, unnamed.D.k("") + messageFile + unnamed.D.k("") +  e.getMessage());
			}
		}
		// For a failure, challenge holds the error message returned by issueCertificate.
		return unnamed.D.k("") + hostName + unnamed.D.k("") + challenge;
	}
	
	/**
	 * Reachability probe: writes a randomly named file under the web root, asks a remote service
	 * to fetch it through hostName, and reads an XML reply carrying a status. Returns 1 on status
	 * 200, ERROR_RENEWAL on any other positive status, 0 when the file could not be written or the
	 * status is not positive, and ERROR_GENERIC when the reply is not XML or the fetch fails.
	 */
	protected  int  fetchChallenge(String hostName, ConfigEntry result, String webRootPath, String challengeType) {
		
		// For "self" any path the caller passed is replaced by the default web root.
		if (challengeType.equals(CHALLENGE_SELF)) webRootPath = DEFAULT_WEB_ROOT;
		
		String url;
		File randomDir = createRandomDirectory(webRootPath);
		// A missing or empty file means nothing could be written there, which usually points at a
		// wrong or read-only web root.
		if (!randomDir.exists() || randomDir.length() == 0){
			result.setMessage(unnamed.D.k("")+webRootPath + unnamed.D.k(""));
			return 0;
		}

		url = unnamed.D.k("") + hostName + "" + randomDir.getName() ;
		// hashCode can be negative; multiplying by 13L makes the product a long, so
		// Integer.MAX_VALUE 2147483647 gives 27917287411 with no overflow.
		int h= url.hashCode();
		long t = h * 13L;
		// The right side is evaluated before assignment, so url.length() is the length of the
		// inner URL, not of the new one.
		url = unnamed.D.k("") + url + unnamed.D.k("") +  t + unnamed.D.k("") + url.length();
		String response;
		HttpClient h1 = new HttpClient();

		try {
			// Waits at most 30000 ms for the remote service.
			response= h1.fetchTextWithTimeout( url, 30000);			
			XmlConfig doc = new XmlConfig(response);
			if (!doc.isLoaded()) {
				Logger2.log (40000, this, unnamed.D.k("") + response);
				return ERROR_GENERIC;
			}
			
			// A missing or non-numeric status becomes -200, which falls into the non-positive
			// branch and gets the generic message.
			int status = FileUtils.parseIntOrDefault( doc.getText(unnamed.D.k("")), -200);
			if ( status == 200) {				
				return 1;
			}
			if (status > 0 ) {
				Logger2.log (40000, this, unnamed.D.k("") + status + unnamed.D.k("") + doc.getText("errorMsg"));
				
				// For a redirect status, the message includes the location from the reply so the
				// user can see where the host sends the request.
				if (status >= 300 && status < 400) {
					result.setMessage(	unnamed.D.k("") + doc.getText("location")
							+ unnamed.D.k("")
							+ unnamed.D.k("") + status ); 			
					return ERROR_RENEWAL;
				} else if (status==404) {
					result.setMessage(unnamed.D.k(""));
				} else {
					result.setMessage(unnamed.D.k("")+ status);					
				}
				return ERROR_RENEWAL;
				
			}else {
				Logger2.log (40000, this, unnamed.D.k("") + status + unnamed.D.k("") + doc.getText("errorMsg"));
				// -2 and -4 get messages naming the host; other non-positive values share one
				// message.
				if (status == -2){
					result.setMessage(unnamed.D.k("") + hostName + unnamed.D.k(""));
				} else if (status== -4){
					result.setMessage(unnamed.D.k("") + hostName + unnamed.D.k("") + unnamed.D.k("") + unnamed.D.k("") + unnamed.D.k(""));					
				} else {
					result.setMessage(unnamed.D.k(""));
				}
				return 0;			
			}
		} catch (IOException e) {
			Logger2.log (40000, this, unnamed.D.k("") + e.getMessage());
			return ERROR_GENERIC;
		} finally {
			// Removes the probe file however the fetch ends, including the early returns inside
			// the try.
			randomDir.delete();
		}
	}
	
	/**
	 * Loads the stored certificate configuration and populates HTTP request attributes before JSP parsing
	 * takes place. The returned ConfigEntry holds the page to redirect to.
	 * @return
	 */
	protected ConfigEntry loadConfiguration(){
		// A load failure is ignored on purpose; the checks below then see whatever properties the
		// manager holds.
		CertificateManager m = new CertificateManager();
		try {
			m.loadProperties();
		} catch (IOException e) {
			// No worries, let's go through
		}
		
		long expiryDate = m.getRenewalAfter();
		// A non-zero renewal time means a certificate was issued before, so the status page is
		// shown unless the request carries a parameter asking for the form.
		if (expiryDate!=0 && request.getParameter(unnamed.D.k("")) == null){			
			String ctl = m.getProperties().getProperty("challengeType");
			// Without a stored challenge type the status page cannot be built, so the user starts
			// from the intro page.
			if ( ctl == null  || ctl.isEmpty()) {
				ConfigEntry result = new ConfigEntry();
				result.setMessage(unnamed.D.k(""));
				result.setRedirect(INTRO_PAGE);
				return result;
			}
			
			String hn = m.getProperties().getProperty("hostName");
			// A non-standard SSL port is appended to the host name for display; with port 8443,
			// for example, the suffix ends in 8443, while 443 adds nothing.
			if ( Settings.getInstance().getInt("httpPortSSL", -1) > 0  && Settings.getInstance().getInt("httpPortSSL", -1) != 443 ) {				
				hn += unnamed.D.k("")+ Settings.getInstance().getInt("httpPortSSL", -1);
			}
			// An unset SSL port (default -1) or zero sets an extra attribute for the page.
			if ( Settings.getInstance().getInt("httpPortSSL", -1) <= 0) {
				request.setAttribute(unnamed.D.k("") , unnamed.D.k(""));
			}	
			
			request.setAttribute("hostName", hn );
			request.setAttribute("challengeType", ctl);
			request.setAttribute(unnamed.D.k(""), FileUtils.formatDate(expiryDate));
			// A missing expDate parses as 0 before being formatted.
			request.setAttribute("expDate", FileUtils.formatDate(FileUtils.parseLongOrDefault(m.getProperties().getProperty("expDate"), 0L)));
			
			ConfigEntry result = new ConfigEntry();
			result.setSuccess(true);
			result.setRedirect(unnamed.D.k(""));
			return result;
		} else {
			// Otherwise the form is pre-filled from any stored values, so an earlier choice is
			// offered again.
			if (m.getProperties().get("challengeType") != null) {
				request.setAttribute(unnamed.D.k(""), m.getProperties().get("challengeType"));
			}	
			if (m.getProperties().get("webRootPath") != null) {
				request.setAttribute(unnamed.D.k(""), m.getProperties().get("webRootPath"));
			}
			if (m.getProperties().get("hostName") != null) {
				request.setAttribute(unnamed.D.k(""), m.getProperties().get("hostName"));
			}
			ConfigEntry result = new ConfigEntry();
			result.setSuccess(true);
			result.setRedirect(INTRO_PAGE);
			return result;
		}	
	}
	
	/**
	 * Obtains a certificate for the given session parameters and installs it.
	 * @param service
	 * @param detail
	 * @return null if the certificate was issued, otherwise an error message.
	 */
	protected String issueCertificate(final CertificateService service, final SessionParams detail){
		// Returns null only when the parameters are complete and every step succeeds; incomplete
		// parameters fall through to the fixed message at the end.
		try {
			if ( detail.isComplete()){
				Logger2.log (20000, this, unnamed.D.k("") + detail.hostName + unnamed.D.k("") + detail.staging);
				CertificateConfig details = this.createCertificateRequest( detail.hostName, detail.staging);
				details.location = detail.webRootPath;
				service.configure(details);						
				final CertificateService worker = service;					
				// The certificate is fetched before the keystore is written from it.
				worker.getCurrentCertificate();
				
				// Renewal delay in days; an unset or non-numeric property gives 80.
				int renewalAfter = FileUtils.parseIntOrDefault(System.getProperty(""), 80);
				// The 1000L keeps the sum in long: 86400000 ms per day times 80 is 6912000000,
				// more than an int can hold.
				service.getStoredProperties().put( "renewalAfter", "" + (System.currentTimeMillis() + 24 * 60 * 60 * 1000L * renewalAfter ));
				
				Logger2.log (20000, this, unnamed.D.k(""));
				// saveCertificateSettings runs only if the keystore file exists; its
				// StoreException goes to the Throwable handler below.
				File f = service.createCertificateFile( getKeystoreDirectory(), getKeystoreFileName(), KEYSTORE_PASSWORD);					
				if (f.exists()) {
					saveCertificateSettings(f, detail);
				}
				return null;
			}				 
		} catch (LetsEncryptException e) {
			Logger2.log (40000, this, unnamed.D.k("")+e.getMessage() + unnamed.D.k("") +e.getCode() );
			return e.getMessage();
		} catch (NullPointerException e) {				
			Logger2.logError( 40000, this, unnamed.D.k(""), e);
			return unnamed.D.k("");
		} catch (Throwable e) {
			Logger2.logError( 40000, this, e.getClass().getName() +unnamed.D.k("") +e.getMessage(), e);
			return e.getMessage();
		}
		return unnamed.D.k("");
	}

	// Runs in the background: downloads the openssl archive and extracts it. Failures are logged.
	protected void installOpenssl(){
		// The target directory is created first so the archive can be extracted into it.
		File f = new File (unnamed.D.k(""));
		if (!f.exists()){
			f.mkdirs();
		}
		
		final File destFile = TempFileManager.getInstance().createDefaultTempFile();		
		String url;		
		
		// A system property may override the download location.
		url=System.getProperty("http://xeams.com/files/opensslWin32.zip", unnamed.D.k(""));
		
		// The download is verified against a second URL built from the first; extraction runs only
		// when that succeeds.
		if (HttpFetcher.downloadVerified(destFile, url, url+unnamed.D.k(""))){
			try {
				// On success the method returns without logging; only failures are recorded.
				ArchiveUtil.unzip(destFile.getAbsolutePath(), unnamed.D.k(""));
				return;
			} catch (ProcessingException e) {
				Logger2.log(40000, this, unnamed.D.k("")+url + unnamed.D.k("") + unnamed.D.k("") + e.getMessage());
				return;
			}
		}	
		Logger2.log(40000, this, unnamed.D.k("")+url+unnamed.D.k(""));
	}
	
	/**
	 * Uses a fresh manager without loadProperties; callers treat 0 as no certificate issued yet.
	 */
	public long getExpiryTime(){
		CertificateManager cm = new CertificateManager();		
		return cm.getRenewalAfter();
		
	}
	
	/**
	 * Each call starts a new thread; the status code is discarded, and anything thrown is logged
	 * so the thread ends quietly.
	 */
	public void runRenewalAsync(){
		Runnable r = new Runnable(){
			public void run() {
				try {
					renewCertificate();
					return;
				} catch (Throwable e) {
					Logger2.logError( 40000, this, unnamed.D.k("") + e.getMessage(), e);
					return;
				}
			}
		};
		new Thread (r).start();
	}
	
	/**
	 * Registers a Reporter with ShutdownHooks; every call to its update() starts a separate
	 * background renewal.
	 */
	public void registerHandler(){
		
		Reporter r = new Reporter(){

			public String getDescription() {
				return unnamed.D.k("");
			}

			public void update() {
				runRenewalAsync();
			}			
		};		
		
		ShutdownHooks.getInstance().register(r)	;
	}

	/**
	 * Renews the certificate when it is due. Note that this method can be slow. For DNS challenges the
	 * administrator is notified instead.
	 *
	 * @return  0 if no certificate has been issued yet
	 * 			1 if the certificate is not due for renewal yet
	 * 			2 if the challenge is DNS and the administrator has been notified
	 *			3 if the certificate was successfully renewed and installed
	 *			4 if the renewal failed
	 */
	protected int renewCertificate() {
		
		// Example: a stored renewal time of 0 returns 0, one a second in the future returns 1, and
		// only a time already passed goes on to renew.
		Logger2.log (10000, LOG_TAG , unnamed.D.k(""));
		long renewalAfter = getExpiryTime();
		if (renewalAfter == 0  ){
			Logger2.log (10000, LOG_TAG , unnamed.D.k(""));
			return 0;
		} else if (  renewalAfter > System.currentTimeMillis()){
			Logger2.log (10000, LOG_TAG , unnamed.D.k(""));
			return 1;
		}
		
		CertificateManager manager = new CertificateManager();

		try {
			// Without the stored properties the challenge type is unknown, so a load failure
			// counts as a failed renewal (4).
			manager.loadProperties();
			Logger2.log (10000, LOG_TAG , unnamed.D.k(""));
		} catch (IOException e) {
			Logger2.log (40000, this, unnamed.D.k("") +  e.getMessage() );			
			return 4;
		}
		
		String challengeType = manager.getProperties().getProperty("challengeType");
		Logger2.log (10000, LOG_TAG , unnamed.D.k("") + challengeType);
		// A DNS challenge needs new records published by hand, so the administrator is mailed and
		// 2 is returned whether the mail went out or not; a result of 3 is only logged.
		if (challengeType.equals(CHALLENGE_DNS)) {
			Logger2.log (20000, this, unnamed.D.k(""));
			int rc = notifyAdmin( Settings.getInstance().getString("adminEmail") , getChallengeDescription(challengeType, true), buildChallengeValue(  "", challengeType, null, true, false));						
			if (rc == 3) {
				Logger2.log (40000, this, unnamed.D.k(""));
				
			}			
			return 2;
		}
		Logger2.log (20000, this, unnamed.D.k(""));
		CertificateService client = createAcmeClient();
		// A null property set means the client has nothing stored to renew from.
		if (client.getProperties(true) == null) {
			Logger2.log (40000, this, unnamed.D.k(""));
			return 4;
		}
		SessionParams response = new SessionParams();
		
		response.challengeType = client.getStoredProperties().getProperty("challengeType");
		response.hostName = client.getStoredProperties().getProperty("hostName");
		// Parsed case-insensitively against the value saveCertificateSettings writes, with a
		// default when the property is missing.
		response.staging = client.getStoredProperties().getProperty("staging", unnamed.D.k("")).equalsIgnoreCase(unnamed.D.k(""));
		
		response.webRootPath = client.getStoredProperties().getProperty("webRootPath");
		// An empty stored web root, saved as "" when none was given, falls back to the default for
		// "self".
		if (response.challengeType.equalsIgnoreCase(CHALLENGE_SELF)){
			if (response.webRootPath == null || response.webRootPath.isEmpty()){
				response.webRootPath = DEFAULT_WEB_ROOT;
			}
		}
						
		String challengeReceived = null;
		// null means success; any other value is the error text passed on to the failure mail.
		if ( (challengeReceived =  issueCertificate(client, response)) == null){
			Logger2.log (20000, this, unnamed.D.k(""));
			String notificationMessage = buildChallengeValue( response.hostName, challengeType, null, true, true);
			String notificationSubject = getChallengeDescription(challengeType, true);
			
			int rc = notifyAdmin( Settings.getInstance().getString("adminEmail") , notificationSubject, notificationMessage);
			if (rc == 3) {
				Logger2.log (40000, this, unnamed.D.k(""));
			}
			// onCompleted runs only after a successful renewal, once the administrator has been
			// told.
			onCompleted();
			return 3;
		}
		Logger2.log (40000, this, unnamed.D.k("")+ challengeReceived);				
		
		// Failure mails carry the error text and a failure subject; the method then returns 4.
		String notificationMessage = buildChallengeValue( response.hostName, challengeType, challengeReceived, false, false);
		String notificationSubject = getChallengeDescription(challengeType, false);	
		
		int rc = notifyAdmin( Settings.getInstance().getString("adminEmail") , notificationSubject, notificationMessage);
		if (rc == 3) {
			Logger2.log (40000, this, unnamed.D.k(""));
		}		
		return 4;
	}
		
	/**
	 * Loads the stored certificate configuration and installs the certificate file if the client produces one.
	 * @return
	 */
	protected ConfigEntry checkExistingCertificate(){
		// The target is always the intro page; a message is set only on a load failure or a client
		// error, while a StoreException is printed with no message.
		ConfigEntry result = new ConfigEntry();
		result.setRedirect(INTRO_PAGE);

		CertificateManager m = new CertificateManager();
		try {
			m.loadProperties();
		} catch (IOException e) {
			result.setMessage(unnamed.D.k(""));
			return result;
		}
		
		SessionParams sessionParams = new SessionParams();
			
		sessionParams.challengeType = m.getProperties().getProperty("challengeType");
		sessionParams.hostName = m.getProperties().getProperty("hostName");
		sessionParams.staging = m.getProperties().getProperty("staging").equals( unnamed.D.k(""));
		sessionParams.webRootPath = m.getProperties().getProperty("webRootPath");
		
		// The client is configured with a new request but no challenge is run; the keystore is
		// written from what the client already holds.
		CertificateConfig info = this.createCertificateRequest(sessionParams.hostName, sessionParams.staging);	
		CertificateService worker = createAcmeClient();					
		try {
			worker.configure(info);
			File f = worker.createCertificateFile( getKeystoreDirectory(), getKeystoreFileName(), KEYSTORE_PASSWORD);
			
			if (!f.exists()) {
				return result;
			}
			saveCertificateSettings(f, sessionParams);
									
		} catch ( LetsEncryptException e) {
			result.setMessage(e.getMessage()+unnamed.D.k("") + e.getCode());
			return result;					
		} catch ( StoreException e) {
			e.printStackTrace();
			return result;
		}
		
		return result;

	}
	

	/**
	 * Returns certificate request details populate with values specific to this implementation. 
	 * 
	 * @param domain
	 * @param staging
	 * @return
	 */
	protected CertificateConfig createCertificateRequest( String domain, final boolean staging ) {
		
		String email = null;
		if (MailUtil.isValidEmail(Settings.getInstance().getString("adminEmail"))) {
			email = Settings.getInstance().getString("adminEmail");
		}
		
		// The staging flag picks the environment, and the anonymous request's initializer uses
		// that to choose its staging or production ACME address.
		final CaEnvironment environment = staging ? CaEnvironment.STAGING : CaEnvironment.PRODUCTION;
		
				
		CertificateConfig placeHolder= new CertificateConfig(){
			private String hostName;
			private String challengeType;
			private String webRootPath;
			private String account;
			private String location;
									
			{
				// The domain is used as the account; the challenge type and location are fixed
				// values.
				this.account= domain;
				challengeType = "letsEncrypt";
				location = DEFAULT_WEB_ROOT;
				webRootPath= environment == CaEnvironment.PRODUCTION ? unnamed.D.k("") : "acme://letsencrypt.org/staging";
			}			
						
			public String getAccount() {				
				return account;
			}

			public String getChallengeType() {				
				return challengeType;
			}

			public String getWebRootPath() {
				return webRootPath;
			}

			public String getHostName() {
				return hostName;
			}
			
			public String getLocation() {
				return location;
			}						
		};		
		return placeHolder;
	}

	/**
	 * Builds the description for the particular challenge type. The description can be shown on screen or used in notification email
	 * to administrator. 
	 * @param challengeType
	 * @return
	 */
	protected String getChallengeDescription(String challengeType, boolean renewal){
		// DNS gets one subject whatever the renewal flag; other types get a success or failure
		// subject by the renewal flag.
		if (challengeType.equalsIgnoreCase(CHALLENGE_DNS)) {
			return unnamed.D.k("");
		} else 	if (renewal) {
			return unnamed.D.k("");
		} 
		return unnamed.D.k("");
	}

	/**
	 * Loads the ACME client class, using an extra jar file as class path when that file exists.
	 * 
	 * @return the client, or null if it could not be loaded
	 */
	protected CertificateService createAcmeClient() {
		// When the extra jar exists, a new URLClassLoader with this class's loader as parent loads
		// the client, so classes the parent can already see still come from the parent; otherwise
		// the normal class path is used.
		final String classToLoad = unnamed.D.k("");
		
		
		File classPathJar = new File(unnamed.D.k(""), unnamed.D.k(""));
		try {
		if (!classPathJar.exists() ){
			return (CertificateService) Class.forName(classToLoad).newInstance();
		}
		URL[] urls = { classPathJar.toURI().toURL()};
		ClassLoader cl = new URLClassLoader(urls,this.getClass().getClassLoader());
		return (CertificateService) Class.forName(classToLoad, true, cl).newInstance();
		} catch (ClassNotFoundException e) {
			Logger2.log( 40000, this, unnamed.D.k("") + e.getMessage());
		} catch (IllegalAccessException e) {
			Logger2.log( 40000, this, unnamed.D.k("") + e.getMessage());
		}catch (InstantiationException e) {
			Logger2.log( 40000, this, unnamed.D.k("") + e.getMessage());
		} catch (Throwable e) {
			Logger2.log( 40000, this, unnamed.D.k("") + e.getClass().getName() + unnamed.D.k("") + e.getMessage());			
		}
		
		return null;			
	}
	
	/**
	 * Validates the form input and starts the issuance.
	 * 
	 * @return
	 */
	protected ConfigEntry handleConfigure(){
		// Reads the form; staging is true only when the parameter is present and equals a fixed
		// value.
		ConfigEntry result = new  ConfigEntry();
		
		String hostName = request.getParameter("hostName");
		String webRootPath= request.getParameter(unnamed.D.k(""));			
		String challengeType = request.getParameter("challengeType");
		boolean staging =  (request.getParameter("staging") != null && request.getParameter("staging").equals(""));
		
		// A missing challenge type sends the user back without a message.
		if ( challengeType == null ) {
			result.setRedirect("LetsEncryptIntro.jsp");
			return result;
		} 
		
		// "other" needs an existing directory, because the probe file is written into it.
		if ( challengeType.equals(LetsEncryptHandler.CHALLENGE_OTHER)){
			if (webRootPath == null || webRootPath.isEmpty() ){
				result.setMessage(unnamed.D.k(""));
				result.setRedirect("LetsEncryptIntro.jsp");
				return result;					
			}
			
			File wr = new File ( webRootPath);
			if (!wr.exists()){
				result.setRedirect("LetsEncryptIntro.jsp");
				result.setMessage(unnamed.D.k(""));
				return result;					
			}
			if (wr.isFile()) {
				result.setMessage(unnamed.D.k(""));
				result.setRedirect("LetsEncryptIntro.jsp");
				return result;
			}
		}
		
		// Web-root challenges must pass the reachability probe, that is status 1, before issuance;
		// DNS skips the probe.
		if ( challengeType.equals(LetsEncryptHandler.CHALLENGE_OTHER) ||
				challengeType.equals(LetsEncryptHandler.CHALLENGE_SELF)) {
			int status = fetchChallenge(hostName, result, webRootPath, challengeType);
			
			// On failure the message set by fetchChallenge is kept and only the target page is set
			// here.
			if (status != 1 ){
				result.setRedirect("LetsEncryptIntro.jsp");
			} else {
				startIssuance(result, hostName, challengeType, webRootPath, staging);
			}
		} else {
			startIssuance(result, hostName, challengeType, webRootPath, staging);
		}
		
		return result;
	}	
	
	/**
	 * Returns the directory where to create or look for the keystore file. A system property overrides the default.
	 * @return location of the keystore file
	 */
	protected  String getKeystoreDirectory() {
		// The system property, when set, wins over the platform default.
		String keystorePath=System.getProperty(unnamed.D.k(""));
        if (keystorePath != null) return keystorePath;
		
		if (OperatingSystem.isWindows()){
			return unnamed.D.k("");
		}
		return unnamed.D.k("");
	}
	
	/**
	 * Returns the name of the keystore file which is used as the target of the generated certificate.
	 * @return
	 */
	protected abstract String getKeystoreFileName();
	
	
	/**
	 * Called before the response is rendered. Subclasses may set request attributes here.
	 */
	protected void beforeResponse() {
		// Override it if you must
	}
	
	/**
	 * Configures the ACME client for the request kept in the session. For DNS challenges the records to publish
	 * are placed in the request and the client is kept in the session; otherwise the certificate is obtained
	 * and installed.
	 * 
	 * @return
	 */
	protected ConfigEntry handleCertificateCheck() {
		
		// Needs the SessionParams stored by startIssuance; without them the user restarts from the
		// intro page.
		ConfigEntry result = new ConfigEntry();
		SessionParams info = (SessionParams) request.getSession().getAttribute(SESSION_PARAMS_KEY);
		if (info == null) {
			result.setMessage(unnamed.D.k(""));
			result.setRedirect("LetsEncryptIntro.jsp");
			return result;
		}
		
		CertificateConfig details = this.createCertificateRequest(info.hostName,info.staging);
		
		try {
			// Only "other" uses the user's web root; other types keep the default location.
			if ( info.challengeType.equals(LetsEncryptHandler.CHALLENGE_OTHER )){
				details.location = info.webRootPath;						
			}
			
			CertificateService worker = createAcmeClient();
			if (worker == null){
				result.setMessage(unnamed.D.k(""));
				result.setRedirect("LetsEncryptIntro.jsp");
				return result;
			}
			worker.configure(details);
			
			// For DNS the first record gets its own attributes and every record is listed as a
			// name/value pair; an empty list throws here, and the Throwable handler below sends
			// the user back.
			if ( info.challengeType.equals(LetsEncryptHandler.CHALLENGE_DNS )) { 
			  List<NameValuePair> listing = worker.listSettings();
			  request.setAttribute(unnamed.D.k(""), listing.get(0).getName());
			  request.setAttribute(unnamed.D.k(""), listing.get(0).getValue());			    
			  
			  List<String[]> displayRecords = new ArrayList<String[]>();
			  for(NameValuePair setting:listing) {
				String[] sl = { setting.getName() , setting.getValue()};
				displayRecords.add(sl);					
			  }				
			  request.setAttribute(unnamed.D.k(""), displayRecords);
				
			  // The configured client is kept in the session so resumeSession can finish once the
			  // records are published.
			  request.getSession().setAttribute(SESSION_WORKER_KEY, worker);	
				
			  result.setSuccess(true);
			  result.setRedirect(unnamed.D.k(""));
			  return result;					
			} 
			
			// For web-root challenges the certificate is fetched and installed within this one
			// request.
			worker.getCurrentCertificate();
			
			File f = worker.createCertificateFile( getKeystoreDirectory(), getKeystoreFileName(), KEYSTORE_PASSWORD);
            
			if (f.exists()) {
				saveCertificateSettings(f, info);
			}
			
			// Passes false as certificateExists even when the file was written.
			saveCertificateSettings(false, result, info, worker);

		} catch (LetsEncryptException e) {
			Logger2.log (40000, this, unnamed.D.k("")+e.getMessage() +unnamed.D.k("") + e.getCode());
			result.setMessage(e.getMessage());
			result.setRedirect("LetsEncryptIntro.jsp");
			return result;
		} catch (Throwable e) {
			Logger2.log (40000, this, unnamed.D.k("")+ e.getMessage() + unnamed.D.k("") + e.getClass().getName());
			result.setMessage(e.getMessage());
			result.setRedirect("LetsEncryptIntro.jsp");
			return result;
		}
		
		return result;
	}
	
	/**
	 * Notifies the administrator. This method may be called from a background thread, so it must not rely on
	 * the request object.
	 * 
	 * @return a status code; 3 means the notification could not be sent
	 */
	protected abstract int notifyAdmin( String recipient, String subject, String messageBody);
	
	protected abstract String getCertificateFileName();

	protected abstract String getServerUrl2();
	
	/**
	 * Event callback invoked when a certificate has been renewed. 
	 */
	protected void onCompleted(){
		// Empty by default
	}	
	
	/**
	 * The password entry is removed before it is defined again; the save at the end may throw
	 * StoreException, which callers turn into an error message.
	 */
	protected void saveCertificateSettings(File f, SessionParams info) throws StoreException {
		
		Settings.getInstance().remove("SslCertificatePassword");		
		Settings.getInstance().setOrDefine("SslCertificateFileName", getCertificateFileName(), (short) 1);
		Settings.getInstance().setOrDefine("SslCertificatePassword", KEYSTORE_PASSWORD, (short) 1);				
		Settings.getInstance().setOrDefine("SslCertKeystoreType", unnamed.D.k(""), (short) 1);
		Settings.getInstance().save();
	}
	
	/**
	 * Writes the properties renewCertificate later reads; the renewal time is computed again here,
	 * like in issueCertificate, from the same day count.
	 */
	protected void saveCertificateSettings (final boolean certificateExists, ConfigEntry entry, SessionParams info, CertificateService worker) {

		int renewalAfter = FileUtils.parseIntOrDefault(System.getProperty(""), 80);	
		worker.getStoredProperties().put( "challengeType", "" + info.challengeType +"");
		worker.getStoredProperties().put( "renewalAfter", "" + (System.currentTimeMillis() + 24 * 60 * 60 * 1000L * renewalAfter ));
		// A null web root is stored as an empty string, which renewCertificate maps back to the
		// default for "self".
		worker.getStoredProperties().put( "webRootPath", (info.webRootPath==null ? "" : info.webRootPath) );
		worker.getStoredProperties().put( "hostName", info.hostName );
		worker.getStoredProperties().put( "staging", (info.staging ? unnamed.D.k("") : "false") );

		

		try {
			// A failed save is only logged; the user still reaches the thanks page, but later
			// renewals may not see these values.
			worker.saveProperties();
		} catch (LetsEncryptException e) {			
			Logger2.log( 40000, this,unnamed.D.k("") );
		}
		String hostName = info.hostName;
		
		// Same port suffix rule as loadConfiguration: appended only for a positive port other than
		// 443.
		if ( Settings.getInstance().getInt("httpPortSSL", -1) > 0  && Settings.getInstance().getInt("httpPortSSL", -1) != 443 ) {				
			hostName += unnamed.D.k("")+ Settings.getInstance().getInt("httpPortSSL", -1);
		}
		if ( Settings.getInstance().getInt("httpPortSSL", -1) <= 0) {
			request.setAttribute(unnamed.D.k("") , unnamed.D.k(""));
		}					
		
		request.setAttribute(unnamed.D.k(""), new File ("letsEncrypt").getAbsolutePath());
		request.setAttribute(unnamed.D.k(""), "" + certificateExists);
		// Shows the renewal date computed from the same day count as the stored value.
		request.setAttribute(unnamed.D.k(""),FileUtils.formatDate( System.currentTimeMillis() + 24 * 60 * 60 * 1000L * renewalAfter ) );
		request.setAttribute(unnamed.D.k(""), hostName);
		request.setAttribute("staging","" + info.staging);				
		entry.setRedirect("LetsEncryptThanks.jsp");
		
	}
	
	
	/**
	 * Moves the keystore file, resolved by name against the working directory, to the certificate
	 * file name. Returns false when there is nothing to move, the old target cannot be deleted, or
	 * the rename fails.
	 */
	public boolean archiveCertificate() {
		File oldCertificate = new File(getKeystoreFileName());
		if (!oldCertificate.exists() ) return false;
		File newCertificate = new File(getCertificateFileName());
		// if existing certificate file exists, we ought to delete it 
		if (!newCertificate.exists() || newCertificate.delete()) {

			// let's move the existing certificate file to the new location
			if (oldCertificate.renameTo(newCertificate)) {
				return true;
			} 
			Logger2.log( 40000, this,
					unnamed.D.k("") + oldCertificate + unnamed.D.k("") + newCertificate + unnamed.D.k(""));

		} else {
			Logger2.log( 40000, this,
					unnamed.D.k("") + newCertificate + unnamed.D.k(""));			
		}
		return false;
	}		
	

	/**
	 * SessionParams are stored before the client is loaded, so a later step finds them even if
	 * loading fails here.
	 */
	protected  void startIssuance(ConfigEntry result, String hostName, String challengeType, String webRootPath, boolean staging) {
		SessionParams info = new SessionParams();
		
		info.hostName = hostName;
		info.challengeType = challengeType;
		info.webRootPath= webRootPath;
		info.staging = staging;
					
		request.getSession().setAttribute(SESSION_PARAMS_KEY, info);		
				
		try {			
			CertificateService worker = createAcmeClient();
			if (worker == null){
				result.setMessage(unnamed.D.k(""));
				result.setRedirect("LetsEncryptIntro.jsp");
				return;
			}
					
			CertificateConfig details= this.createCertificateRequest(hostName, staging);
			
			worker.configure(details);
			// The URI from the configured client is passed to the next page.
			URI uri = worker.getUri();
			request.setAttribute(unnamed.D.k(""), uri.toString());
			result.setRedirect(unnamed.D.k(""));
						
		} catch (LetsEncryptException e) {
			result.setMessage(e.getMessage());
			result.setRedirect(INTRO_PAGE);
		}	
	}

	
	/**
	 * Writes a file, not a directory, named from 8 random characters plus a fixed suffix;
	 * fetchChallenge deletes it after the probe.
	 */
	protected  File createRandomDirectory(String webRootPath){
		// Randomly named probe file under the web root, used by the reachability test
		String dirName = FileUtils.randomString(8);
		dirName=dirName+unnamed.D.k("") ;
		File rDir = new File(webRootPath, dirName) ;
		FileUtils.writeFile(rDir, unnamed.D.k(""));		
		return rDir;
	}
	
	/**
	 * Responds to the request. This method does the following:
	 * <li> Retrieves the value that indicates what action to take </li>
	 * <li>Calls to execute the action based on the reference</li>
	 * <li> Populate the response members required by the JSP</li>
	 */
	@Override
	public boolean handleRequest() {
		// Six named actions pick a step; anything else, including no action, starts the background
		// setup and loads the stored configuration.
		String action = request.getParameter(unnamed.D.k("") );
						
		ConfigEntry result = null;		

		if ( action != null && action.equals(unnamed.D.k(""))) {			
			result = this.handleConfigure();				
		}else if ( action != null && action.equals(unnamed.D.k(""))) {			
			result = this.handleCertificateCheck();				
		}else if (action != null && action.equals(unnamed.D.k(""))) {			
			result = this.checkStatus();
		}else  if (action != null && action.equals(unnamed.D.k(""))) {			
			result = this.startRequest();				
		}else if ( action != null && action.equals(unnamed.D.k(""))) {			
			result =  this.resumeSession();			
		}else if ( action != null && action.equals(unnamed.D.k(""))) {			
			result =  this.checkExistingCertificate();
		} else {
			this.startBackgroundSetup();
			result = this.loadConfiguration();
		}
		
		// Every step sets a target page, so getRedirect is never null here; the link attribute
		// differs by target page.
		if (result.getRedirect().equals(unnamed.D.k(""))) {
			request.setAttribute(unnamed.D.k(""), unnamed.D.k("") + getServerUrl2() + unnamed.D.k(""));
		} else {
			request.setAttribute(unnamed.D.k(""), unnamed.D.k("") + getServerUrl2() + unnamed.D.k(""));
		}
		
		// These values are used by the template page
		request.setAttribute(unnamed.D.k(""), new String[][]{	{ "Home", unnamed.D.k("") },
				{ unnamed.D.k(""), unnamed.D.k("") },
				{ unnamed.D.k(""), unnamed.D.k("")}
			});
		
		request.setAttribute(unnamed.D.k(""), result.getItems());
		
		// Give derived classes a chance to set custom request attributes before
		// returning the value from operation
		this.beforeResponse();		
		redirectTo( result.getRedirect());		
		
		return result.isSuccess();
	}
	
	/**
	 * Selects which ACME address createCertificateRequest uses.
	 */
	protected enum CaEnvironment {
		STAGING,
		PRODUCTION
	}
	
	/**
	 * Mutable holder kept in the session between wizard steps and rebuilt from stored properties
	 * for renewal.
	 */
	protected static class SessionParams  {
		public String webRootPath;
		public boolean staging;
		public String hostName;
		public String challengeType;
		
		/**
		 * Only hostName and challengeType are checked; an empty hostName, for example, gives
		 * false, while webRootPath and staging may hold any value.
		 */
		public boolean isComplete() {
			if (hostName != null && hostName.length() > 0 && challengeType != null && challengeType.length() > 0) {
				return true;
			}
			return false;
		}
	}

}
