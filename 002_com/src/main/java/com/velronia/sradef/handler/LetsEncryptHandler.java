/*
 * Runs a servlet wizard that requests, installs and renews Let's Encrypt certificates through a
 * CertificateService loaded at runtime. handle() reads the pressed button and routes to one of
 * several steps. verifyInput checks the chosen challenge and, for web challenges, that port 80
 * serves a test file. createCert issues the certificate or, for DNS, shows the entries to add, and
 * later steps finish DNS, renew on request, rebuild the PFX or show the opening page. Each step
 * returns a PatchInfo whose name carries a message and whose description names the JSP to dispatch
 * to. Wizard steps share state through the HTTP session, and issuance writes a temporary PFX plus
 * renewal properties that autoRenewIfNecessary later reads.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.letsencrypt.CertificateService;
import com.velronia.commons.letsencrypt.LetsEncryptCertificates;
import com.velronia.commons.letsencrypt.LetsEncryptParams;
import com.velronia.commons.letsencrypt.NamePair;
import com.velronia.commons.letsencrypt.SynSSLException;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.net.httpclient.HttpFetcher;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Platform;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.EndOfDayScheduler;
import com.velronia.sradef.util.EndOfDayTask;
import com.velronia.sradef.util.PatchInfo;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.StringDecoder;

/**
 * Base handler for obtaining and renewing Let's Encrypt certificates.
 */
public abstract class LetsEncryptHandler extends RequestHelper {

    /**
     * Carries the wizard's inputs from the terms step to the create step through the session, and
     * is rebuilt from stored properties during renewal and PFX regeneration.
     */
    public class LetsEncryptParamHolder {
        public String hostName;
        public String challengeType;
        public String webRootPath;
        public boolean staging;

        /**
         * Only host name and challenge type must be non-empty; webRootPath and staging are not
         * checked, so a DNS holder without a web root still passes. When this is false,
         * createCertAutoRun skips issuance and returns its fallback error text.
         */
        public boolean isValid() {
            if (hostName == null || hostName.length() <= 0 || challengeType == null || challengeType.length() <= 0) {
                return false;
            }
            return true;
        }
    }

    /**
     * Parameters handed to the certificate service for the Let's Encrypt calls.
     */
    public class LetEncryptParamImpl implements LetsEncryptParams {

        /**
         * Set only in the constructor, from the certificate type.
         */
        private String certificateAuthorityUri;
        private String adminEmail;
        private String workingDirPath;
        /**
         * Not final and visible to the outer class, so createCert and createCertAutoRun overwrite
         * it after construction with the web root the user chose.
         */
        private String websiteRootPath;
        private String domainName;

        /*
         * (non-Javadoc)
         *
         * @see
         * com.velronia.commons.letsencrypt.LetsEncryptParams#getDomainName()
         */
        @Override
        public String getDomainName() {
            return domainName;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.velronia.commons.letsencrypt.LetsEncryptParams#
         * getCertificateAuthorityURI()
         */
        @Override
        public String getCertificateAuthorityURI() {
            return certificateAuthorityUri;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.velronia.commons.letsencrypt.LetsEncryptParams#getAdminEmail()
         */
        @Override
        public String getAdminEmail() {
            return adminEmail;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.velronia.commons.letsencrypt.LetsEncryptParams#getWebsiteRootSirPath()
         */
        @Override
        public String getWebsiteRootSirPath() {
            // Returns websiteRootPath, which callers may have replaced after construction.
            return websiteRootPath;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.velronia.commons.letsencrypt.LetsEncryptParams#getWorkingDirPath()
         */
        @Override
        public String getWorkingDirPath() {
            return workingDirPath;
        }

        /**
         *
         * @param adminEmail        Administrator's email
         * @param domainName        Specified by the user
         * @param workingDirPath    Workarea to generate Lets Encrypt credentials
         * @param webRootDir        Location where the file needs to be put
         * @param certType          Whether testing or production type
         */
        public LetEncryptParamImpl( String adminEmail, String domainName, String workingDirPath, String webRootDir, LetsEncryptCertType certType) {
            this.domainName = domainName;
            this.workingDirPath = workingDirPath;
            this.websiteRootPath = webRootDir;
            // Any type other than production, including testing, selects the staging directory;
            // getLetsEncryptParams maps staging=true to testing.
            if (certType == LetsEncryptCertType.production) {
                certificateAuthorityUri = StringDecoder.decode("");
            } else {
                certificateAuthorityUri = "acme://letsencrypt.org/staging";
            }
        }
    }

    /**
     * Used as the source for debug-level log entries, while error entries pass the handler
     * instance instead.
     */
    private static final String LOG_TAG = "LetsEncHandler";

    protected static final String LETS_ENCRYPT_INTRO_JSP = "LetsEncryptIntro.jsp";

    protected static final String LETS_ENCRYPT_THANKS_JSP = "LetsEncryptThanks.jsp";
    /**
     * Session key for the LetsEncryptParamHolder. displayTermsForLetsEncrypt writes it, and
     * createCert and createCertAfterDnsAdded read it.
     */
    protected static final String LETS_ENCRYPT_SESSION_PARAMS = "LetsEncryptSessionParams";
    /**
     * Session key for the configured CertificateService that createCert stores for DNS challenges
     * and createCertAfterDnsAdded picks up.
     */
    protected static final String LETS_ENCRYPT_SESSION_WORKER = "LetsEncryptSessionWorker";

    /**
     * "other" serves the challenge from a user-supplied folder, which verifyInput requires to be
     * an existing directory.
     */
    protected static final String CHALLENGE_TYPE_OTHER = "other";
    /**
     * "self" serves the challenge from WEB_ROOT_DIR, whatever folder was entered.
     */
    protected static final String CHALLENGE_TYPE_SELF = "self";
    /**
     * "dns" is never renewed automatically; the administrator is mailed a reminder instead.
     */
    protected static final String CHALLENGE_TYPE_DNS = "dns";

    /**
     * Relative path resolved against the process working directory. It is the web root for self
     * challenges and the default root passed to every LetEncryptParamImpl.
     */
    protected static final String WEB_ROOT_DIR = "htdocs/webapps/ROOT";

    /**
     * Read once when the class is loaded from the system property "password", falling back to the
     * same word. It protects every generated PFX and is saved to configuration as
     * SslCertificatePassword.
     */
    protected static final String CERT_PASSWORD = System.getProperty("password", "password");

    /**
     * Codes read from the remote check's response. confirmPort80IsOpen compares against
     * EC_HOST_NOT_RESOLVED and EC_CONNECTION_TIMED_OUT and returns EC_UNEXPECTED_ERROR when the
     * fetch throws IOException.
     */
    public static final int EC_GENERIC_ERROR = -100;
    public static final int EC_UNEXPECTED_ERROR = -1;
    public static final int EC_HOST_NOT_RESOLVED = -2;
    public static final int EC_URL_MALFORMED = -3;
    public static final int EC_CONNECTION_TIMED_OUT = -4;
    public static final int EC_GENERIC_IO_ERROR = -5;
    public static final int EC_ILLEGAL_ARGS = -6;
    public static final int EC_SSL_EXCEPTION = -7;

    /**
     * Leaves request unset; suitable for the renewal path, which reads only stored properties and
     * configuration.
     */
    public LetsEncryptHandler() {
    }

    /**
     * @param request
     */
    public LetsEncryptHandler(HttpServletRequest request) {
        // Stores the request in the field inherited from RequestHelper, which every wizard step
        // reads.
        this.request = request;
    }

    /**
    *
    * @return						Next renewal date
    */
    public long getNextRenewalDate() {
        // Creates a new LetsEncryptCertificates on each call. autoRenewIfNecessary treats 0 as
        // nothing to renew and otherwise compares the value with System.currentTimeMillis().
        LetsEncryptCertificates letsEncryptCertificates = new LetsEncryptCertificates();
        return letsEncryptCertificates.getRenewalAfter();
    }


    /**
     * Create temporary file in directory specified by "path" argument that will be used as part of the testing process
     * @param path
     * @return
     */
    protected File createTestFile(String path) {
        // The random 8-character prefix keeps successive checks from reusing the same file name in
        // the web folder.
        String fileNameToBeCreated = FileUtils.randomString(8) + StringDecoder.decode("");
        File testFile = new File(path, fileNameToBeCreated);
        // Writes content so the file is non-empty; confirmPort80IsOpen rejects a missing or
        // zero-length file before contacting the remote service.
        FileUtil2.writeText(testFile, StringDecoder.decode(""));
        return testFile;
    }

    /**
     * Called when the SSL certificate has been successfully created. Save configuration so that new SSL cert will be used
     *
     * @throws InvalidInputException
     */
    protected void saveConfigAfterCreation(File certFile, LetsEncryptParamHolder lp)
            throws InvalidInputException {

        AppConfig.getInstance().addEncryptedName("SslCertificatePassword");
        // Configuration points at the final path from getPfxFilePath, not at certFile. The
        // temporary file is moved there by renamePfxIfNecessary, and certFile and lp are not read
        // here.
        AppConfig.getInstance().setConfigValue("SslCertificateFileName", getPfxFilePath(), (short) 1);
        AppConfig.getInstance().setConfigValue("SslCertificatePassword", CERT_PASSWORD, (short) 1);
        AppConfig.getInstance().setConfigValue("SslCertKeystoreType", StringDecoder.decode(""), (short) 1);
    	// A single save after all four changes persists them together; InvalidInputException from
    	// these calls reaches the caller.
    	AppConfig.getInstance().saveConfig();

    }

    /**
     * Sends an email to the administrator.
     *
     * @return 3 if sending failed
     */
    protected abstract int sendEmail(String to, String subject, String body);

    /**
     * Constructs the body of the email to be sent regarding the status of SSL certificate.
     *
     * @param fqdn						Host for which the certificate has been generated. It can be a wildcard domain.
     * @param challengeType				Whether automatic or dns
     * @param errorText					Error text as returned by the service provided on why the automatic renewal failed
     * @param success					True if the renewal was successful false if the renewal failed
     * @param isAutoRenewal				True if the call being made as an integral part of the automatic renewal feature
     * @return
     */
    protected String getEmailBody(String fqdn, String challengeType, String errorText, boolean success, boolean isAutoRenewal) {
        // The DNS check comes first, so success, isAutoRenewal and errorText are ignored for DNS
        // challenges. challengeType must be non-null because equalsIgnoreCase is called on it.
        if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
            return StringDecoder.decode("")
                    + getProductName()
                    + StringDecoder.decode("")
                    + StringDecoder.decode("");
        }
        // In each branch, a template file in the config folder replaces the built-in text when it
        // exists. A read failure is logged and falls through to the default text.
        if (success) {
            if (isAutoRenewal) {
                File successFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
                if (successFile.exists()) {
                    try {
                        return FileUtil2.readFileToString(successFile);
                    } catch (IOException e) {
                        LoggingFW.log(40000, this, StringDecoder.decode("") + successFile + StringDecoder.decode("") + e.getMessage());
                    }
                }
                // Default auto-renewal success text, built from the host name and
                // getProductName().
                return StringDecoder.decode("") + fqdn + StringDecoder.decode("") + getProductName() + StringDecoder.decode("");
            } else {
                // Manual success uses the same lookup-then-default pattern; only the default text
                // differs.
                File successFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
                if (successFile.exists()) {
                    try {
                        return FileUtil2.readFileToString(successFile);
                    } catch (IOException e) {
                        LoggingFW.log(40000, this, StringDecoder.decode("") + successFile + StringDecoder.decode("") + e.getMessage());
                    }
                }
                return StringDecoder.decode("") + fqdn + StringDecoder.decode("") + StringDecoder.decode("") + getProductName() + StringDecoder.decode("");
            }
        } else {
            // Failure path: a template file again takes precedence, otherwise the host name and
            // the service's error text are combined.
            File errorFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
            if (errorFile.exists()) {
                try {
                    return FileUtil2.readFileToString(errorFile);
                } catch (IOException e) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + errorFile + StringDecoder.decode("") + e.getMessage());
                }
            }
            return StringDecoder.decode("") + fqdn + StringDecoder.decode("") + errorText;
        }
    }

    /**
     * Constructs the subject line for the automatic reminder of the status of certificate generation (or renewal) via email.
     */
    protected String getEmailSubject(String challengeType, boolean success) {
        // Subject precedence matches getEmailBody: DNS first whatever the outcome, then success,
        // then failure.
        if (challengeType.equalsIgnoreCase(CHALLENGE_TYPE_DNS)) {
            return StringDecoder.decode("");
        }
        if (success) {
            return StringDecoder.decode("");
        }
        return StringDecoder.decode("");
    }



    /**
     * Retrieves product name
     * @return Product name
     */
    protected abstract String getProductName();

    /**
     * If necessary download OpenSSL binaries.
     */
    public void downloadOpenSSLIfNecessary() {
        // Acts only when Platform.isOsCheckZero() holds and the executable is absent. The call
        // returns immediately, and the download's outcome is only logged.
        if (Platform.isOsCheckZero()) {
            File opensslExe = new File(StringDecoder.decode(""), StringDecoder.decode(""));

            if (opensslExe.exists() == false) {
                // A background thread keeps handle() from waiting on the download when the opening
                // page is shown.
                Runnable runnable = new Runnable() { @Override public void run() { downloadOpenSSL();} };
                new Thread(runnable).start();
            }
        }
    }

    /**
     * Runs the renewal check on a separate thread.
     */
    public void autoRenew() {

        // Catching Throwable sends any renewal failure to LoggingFW instead of letting it escape
        // the worker thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    autoRenewIfNecessary();
                } catch (Throwable e) {
                    LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
                }
            }
        };

        // Each call starts a new thread, and the return code of autoRenewIfNecessary is discarded;
        // only the logs and emails report the result.
        new Thread(runnable).start();


    }

    /**
     * The scheduled task calls autoRenew, so the renewal work runs on its own thread rather than
     * the scheduler's.
     */
    public void registerAutoRenewWithEndOfDayTask() {

        EndOfDayTask test = new EndOfDayTask() {

            @Override
            public String getEodTaskName() {
                return StringDecoder.decode("");
            }

            @Override
            public void runEndOfDayTask() {
                autoRenew();
            }
        };

        EndOfDayScheduler.getInstance().addTask(test);
    }

    /*
        Returns 0 when there is nothing to renew, 1 when it is too early, 2 for DNS challenges,
        3 on successful renewal and 4 on error.
     */
    protected int autoRenewIfNecessary() {

        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));

        // Early exits run in order: no stored date, then too early, then unreadable properties,
        // then the DNS reminder. Only after all of these is the certificate service contacted.
        long renewDate = getNextRenewalDate();

        // Nothing to renew
        if (renewDate == 0) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
            return 0;
        }

        // Example: with the default of 80 days, renewalAfter is the issue time plus 6,912,000,000
        // ms. A check on day 79 returns 1, and a check on day 81 continues.
        if (renewDate > System.currentTimeMillis()) {
            LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
            return 1;
        }

        LetsEncryptCertificates letsEncryptCertificates = new LetsEncryptCertificates();

        try {
        	// If the properties cannot be loaded, the method returns 4 without sending any email.
        	letsEncryptCertificates.loadProperties();
        	LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") );
        } catch (IOException e) {
        	LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            return 4;
        }

        String challengeType = letsEncryptCertificates.getProperties().getProperty("challengeType");
        LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + challengeType);

        if (challengeType.equals(CHALLENGE_TYPE_DNS)) {
            // DNS challenges are not renewed automatically; the administrator is notified instead.

            LoggingFW.log(20000, this, StringDecoder.decode(""));


            // The reminder passes an empty host and a null error; for DNS, getEmailBody and
            // getEmailSubject return the DNS text regardless of the other arguments.
            int ret = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), getEmailSubject(challengeType, true), getEmailBody("", challengeType, null, true, false));
            if (ret == EMAIL_FAILED) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            }

            // Returns 2 without loading the certificate service, so a DNS certificate stays due
            // until it is renewed through the wizard.
            return 2;
        }

        LoggingFW.log(20000, this, StringDecoder.decode(""));

        // A fresh worker is loaded for every renewal; its properties, not the ones loaded above,
        // supply the renewal parameters.
        CertificateService worker = loadSignerFromJar();

        // A missing worker or null properties both map to code 4, and no email is sent in that
        // case.
        if (worker == null || worker.getProperties(true) == null) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
            return 4;
        }

        LetsEncryptParamHolder lp = new LetsEncryptParamHolder();
        lp.challengeType = worker.getProperties().getProperty("challengeType");
        lp.hostName = worker.getProperties().getProperty("hostName");
        // A default is used when the staging key is absent, so missing data does not break the
        // comparison.
        lp.staging = worker.getProperties().getProperty("staging", StringDecoder.decode("")) .equalsIgnoreCase(StringDecoder.decode(""));
        lp.webRootPath = worker.getProperties().getProperty("webRootPath");

        // The self challenge falls back to the built-in web root.
        if (lp.challengeType.equalsIgnoreCase(CHALLENGE_TYPE_SELF)) {
            if (lp.webRootPath == null || lp.webRootPath.isEmpty() ) {
                lp.webRootPath = WEB_ROOT_DIR;
            }
        }

        // A null result means success; any non-null string is the error text mailed to the
        // administrator.
        String errorText = createCertAutoRun(worker, lp);

        if (errorText == null) { // SUCCESS
            LoggingFW.log(20000, this, StringDecoder.decode(""));
            String emailBody = getEmailBody(lp.hostName, challengeType, null, true, true);
            String emailSubject = getEmailSubject(challengeType, true);

            // The success email is sent before restartProcess, which is empty here, so a subclass
            // restart happens after notification; code 3 is returned even if mailing failed.
            int ret = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), emailSubject, emailBody);
            if (ret == EMAIL_FAILED) {
                LoggingFW.log(40000, this, StringDecoder.decode(""));
            }
            restartProcess();
            return 3;
        }

        LoggingFW.log(40000, this, StringDecoder.decode("") + errorText);

        // Failure mail is built with isAutoRenewal false, which getEmailBody's failure branch does
        // not use.
        String emailBody = getEmailBody(lp.hostName, challengeType, errorText, false, false);
        String emailSubject = getEmailSubject(challengeType, false);

        int ret = sendEmail(AppConfig.getInstance().getStringValue("adminEmail"), emailSubject, emailBody);
        if (ret == EMAIL_FAILED) {
        	LoggingFW.log(40000, this, StringDecoder.decode("") );
        }

        // Code 4 is returned whether or not the failure email could be sent.
        return 4;



    }

    /**
     * Builds the parameters for the given domain, using the configured admin email if it is valid.
     */
    protected LetEncryptParamImpl getLetsEncryptParams(String domainName, boolean staging)  {

        // Stays null unless the configured admin address passes MailUtil.isValidEmail.
        String adminMailbox = null;

        if (MailUtil.isValidEmail(AppConfig.getInstance().getStringValue("adminEmail"))) {
            adminMailbox = AppConfig.getInstance().getStringValue("adminEmail");
        }

        LetsEncryptParams.LetsEncryptCertType certType;
        if (staging) {
            certType = LetsEncryptParams.LetsEncryptCertType.testing;
        } else {
            certType = LetsEncryptParams.LetsEncryptCertType.production;
        }

        // The working directory "letsEncrypt" is relative; displayThanks shows its absolute path
        // to the user. The web root defaults to WEB_ROOT_DIR until a caller overrides it.
        return new LetEncryptParamImpl(adminMailbox, domainName, "letsEncrypt", WEB_ROOT_DIR, certType);

    }

    protected static final int EMAIL_FAILED = 3;


    // Creates the certificate without user interaction. Returns null on success, otherwise an error message.
    protected String createCertAutoRun(CertificateService worker, LetsEncryptParamHolder lp) {

        try {
            // An invalid holder skips the whole body and reaches the final return, a non-null
            // message, so callers count it as a failure.
            if (lp.isValid()) {

                LoggingFW.log(20000, LetsEncryptHandler.this, StringDecoder.decode("") +
                        lp.hostName +
                        StringDecoder.decode("") + lp.staging);

                LetEncryptParamImpl letsEncryptParams = getLetsEncryptParams(lp.hostName, lp.staging);
                // The holder's web root is applied for every challenge type here, while createCert
                // overrides it only for "other".
                letsEncryptParams.websiteRootPath = lp.webRootPath;

                worker.configure(letsEncryptParams);

                // Must succeed before the renewal date is written into the worker's properties and
                // the PFX is generated; any exception skips both.
                worker.getCertificateInfo();

                // Set the renewal date
        		int days = FileUtil2.parseIntOrDefault(System.getProperty(""), 80);
            	// Days come from a system property, and unset or unparseable values give 80.
            	// Example: 80 × 86,400,000 ms = 6,912,000,000 ms is added to the current time and
            	// stored as text.
            	worker.getProperties().put("renewalAfter", System.currentTimeMillis() + (86400000L * days) + "");

                LoggingFW.log(20000, this, StringDecoder.decode(""));
                // The PFX goes to the temporary path. Configuration is switched only if that file
                // exists, and the method still returns null when it does not.
                File pfxTemp = worker.generateCertFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
                if (pfxTemp.exists()) {
                    saveConfigAfterCreation(pfxTemp, lp);

                }

                // Everything went through so return null, meaning NO error message
                return null;
            }

        } catch (SynSSLException e) {
            // SynSSLException maps to its own message; a NullPointerException maps to fixed text;
            // any other Throwable maps to its message.
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getErrorCode());
            return e.getMessage();

        } catch (NullPointerException e) {
            LoggingFW.log(40000, this, StringDecoder.decode(""), e);

            return StringDecoder.decode("");
        } catch (Throwable e) {
            LoggingFW.log(40000, this, e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
            return e.getMessage();

        }

        return StringDecoder.decode("");

    }

    /**
     * Download Open SSL as needed.
     */
    protected void downloadOpenSSL() {
        // The OpenSSL folder is created first, because extraction targets it after the archive
        // lands in a temporary file.
        File baseDir = new File(StringDecoder.decode(""));
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        File tempFile = TempFileManager.getInstance().newTempFileDefault();
        // The download location comes from a system property, with a built-in default.
        String url = System.getProperty("http://xeams.com/files/opensslWin32.zip", StringDecoder.decode(""));

        // Extraction happens only after downloadVerified succeeds against a second URL derived
        // from the first; every failure is logged and nothing is returned to the caller.
        if (HttpFetcher.downloadVerified(tempFile, url, url + StringDecoder.decode(""))) {
            try {
                ArchiveUtil.extractArchive(tempFile.getAbsolutePath(), StringDecoder.decode(""));
                return;
            } catch (VelroniaException e) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + url + StringDecoder.decode("") + StringDecoder.decode("") + e.getMessage());
                return;
            }
        }
        LoggingFW.log(40000, this, StringDecoder.decode("") + url + StringDecoder.decode(""));
    }

    /**
     * Remembers the entered parameters in the session and displays the terms of the certificate authority.
     *
     * @param patchInfo
     * @param localHostName
     * @param challengeType
     * @param webRootDir
     */
    protected void displayTermsForLetsEncrypt(PatchInfo patchInfo, String localHostName, String challengeType, String webRootDir, boolean staging) {

        // Persist these settings so that when the "create" step runs, the certificate worker knows what parameters were entered
        LetsEncryptParamHolder lp = new LetsEncryptParamHolder();
        // The holder is saved before the signer is loaded, so it stays in the session even when
        // loading fails and the intro page is shown.
        lp.hostName = localHostName;
        lp.challengeType = challengeType;
        lp.webRootPath = webRootDir;
        lp.staging = staging;

        request.getSession().setAttribute(LETS_ENCRYPT_SESSION_PARAMS, lp);

        try {
            CertificateService signer = loadSignerFromJar();

            // Without a certificate service the wizard returns to the intro page with a message
            // instead of the terms page.
            if (signer == null) {
                patchInfo.setName(StringDecoder.decode(""));
                patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
                return;
            }

            // Only the host and staging flag matter here; the web root is not applied, since this
            // step just needs the ACME server for the terms display.
            signer.configure(getLetsEncryptParams(localHostName, staging));

            // The server URI is placed in a request attribute as text for the terms page.
            URI letsEncryptServer = signer.getAcmeUri();

            request.setAttribute(StringDecoder.decode(""), letsEncryptServer.toString());
            patchInfo.setDescription(StringDecoder.decode(""));

        } catch (SynSSLException e) {
            patchInfo.setName(e.getMessage());
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
        }
    }

    /**
     * Hook for product specific classes, called before dispatching to the JSP.
     */
    protected void childHandler() {
        // Can be over ridden
    }

    /**
     * Validates the information entered on the screen.
     *
     * @return
     */
    protected PatchInfo verifyInput() {

        PatchInfo patchInfo = new PatchInfo();

        String localHostName = request.getParameter("hostName");
        String customRootDir = request.getParameter(StringDecoder.decode(""));
        String challengeType = request.getParameter("challengeType");
        String stagingParam = request.getParameter("staging");
        // Staging is false when the parameter is missing; otherwise it depends on an exact string
        // comparison.
        boolean staging = (stagingParam == null ? false : stagingParam.equals("")) ;

        // No challenge type means the form was not submitted, so the intro page is shown without
        // an error.
        if (challengeType == null) {
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
            return patchInfo;
        } else if (challengeType.equals(CHALLENGE_TYPE_OTHER)) {

            // For "other", an empty path, a missing path or a path to a file each return the intro
            // page with its own message.
            if (customRootDir == null || customRootDir.isEmpty()) {
                patchInfo.setName(StringDecoder.decode(""));
                patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
                return patchInfo;
            }

            File dir = new File(customRootDir);
            if (!dir.exists()) {
                patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
                patchInfo.setName(StringDecoder.decode(""));
                return patchInfo;

            } else {
                if (dir.isFile()) {
                    patchInfo.setName(StringDecoder.decode(""));
                    patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
                    return patchInfo;
                }
            }
        }

        // Both web challenges must pass the port 80 check before the terms appear; DNS and any
        // unrecognised type go straight to the terms.
        if (challengeType.equals(CHALLENGE_TYPE_OTHER) || challengeType.equals((CHALLENGE_TYPE_SELF))) {

            int port80 = confirmPort80IsOpen(localHostName, patchInfo, customRootDir, challengeType);
            // Only 1 counts as reachable; 0, -1, -2 and EC_UNEXPECTED_ERROR all fall through to
            // the intro page.
            if (port80 == 1) {
                displayTermsForLetsEncrypt(patchInfo, localHostName, challengeType, customRootDir, staging);
                return patchInfo;
            }

            // Port is not reachable; confirmPort80IsOpen has already set the message
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
        } else {
            displayTermsForLetsEncrypt(patchInfo, localHostName, challengeType, customRootDir, staging);
        }
        return patchInfo;
    }

    /**
     * Loads the certificate service and requests a certificate for the host name entered. For DNS challenges the
     * required DNS entries are displayed instead.
     *
     * @return
     */
    protected PatchInfo createCert() {

        PatchInfo patchInfo = new PatchInfo();

        // A null holder means the terms step was skipped or the session ended, so the wizard
        // restarts at the intro page.
        LetsEncryptParamHolder lp = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS);
        if (lp == null) {
            patchInfo.setName(StringDecoder.decode(""));
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
            return patchInfo;
        }

        LetEncryptParamImpl letsEncryptParams = getLetsEncryptParams(lp.hostName, lp.staging);

        try {
            // Only "other" overrides the web root; "self" keeps WEB_ROOT_DIR from
            // getLetsEncryptParams, and DNS does not serve files.
            if (lp.challengeType.equals(CHALLENGE_TYPE_OTHER)) {
                letsEncryptParams.websiteRootPath = lp.webRootPath;
            }

            CertificateService signer = loadSignerFromJar();


            if (signer == null) {
                patchInfo.setName(StringDecoder.decode(""));
                patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
                return patchInfo;
            }

            signer.configure(letsEncryptParams);

            if (lp.challengeType.equals(CHALLENGE_TYPE_DNS)) {
                // The first entry fills the default fields, and the full list is converted to
                // string pairs for the page. An empty list makes get(0) throw, which the Throwable
                // handler turns into an intro page with the exception message.
                List<NamePair> challengeKeys = signer.getEntries();

                request.setAttribute(StringDecoder.decode(""), challengeKeys.get(0).getKey());
                request.setAttribute(StringDecoder.decode(""), challengeKeys.get(0).getValue()); /* Default entry (1st on the list) */

                List<String[]> keys = new ArrayList<String[]>(); // convert List<NamePair> to List<String[]>
                for (NamePair value : challengeKeys) {
                    keys.add(new String[] { value.getKey(), value.getValue() });
                }
                request.setAttribute(StringDecoder.decode(""), keys);

                // Save the initialized CertificateService object so continue to use it when the user comes back with the next step
                HttpSession session = request.getSession();
                // The same configured instance must be reused in createCertAfterDnsAdded, which
                // calls getCertificate on it instead of configuring a new service.
                session.setAttribute(LETS_ENCRYPT_SESSION_WORKER, signer);

                // Active marks the DNS instructions page as a successful response for handle()'s
                // return value.
                patchInfo.setActive(true);
                patchInfo.setDescription(StringDecoder.decode(""));
                return patchInfo;
            }

            // Web challenges finish in one step: certificate info, then the temporary PFX, then
            // the thanks page with isDns false.
            signer.getCertificateInfo();

            File pfxTempPath = signer.generateCertFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
            if (pfxTempPath.exists()) {
                saveConfigAfterCreation(pfxTempPath, lp);
            }

            displayThanks(false, patchInfo, lp, signer);
            return patchInfo;

        } catch (SynSSLException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getErrorCode());

            patchInfo.setName(e.getMessage());
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
            return patchInfo;
        } catch (Throwable e) {
            // Any other failure, including runtime exceptions, is logged with its class name and
            // shown as the page message.
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getClass().getName() );

            patchInfo.setName(e.getMessage());
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
            return patchInfo;
        }
    }

    // Places a test file in the web folder and asks a remote service to fetch it over port 80.
    // Returns 1 if the file was reachable, 0 or a negative value otherwise; error messages are set on patchInfo.
    protected int confirmPort80IsOpen(String hostname, PatchInfo patchInfo, String webfolderPath, String challengeType) {
        // For "self" the supplied folder is ignored and the built-in web root is used.
        if (challengeType.equals(CHALLENGE_TYPE_SELF)) {
            webfolderPath = WEB_ROOT_DIR;
        }
        File testFile = createTestFile(webfolderPath);

        // A missing or empty test file means the folder is not writable or usable, so 0 is
        // returned before any network call.
        if (!testFile.exists() || testFile.length() == 0) {
            patchInfo.setName(StringDecoder.decode("") + webfolderPath + StringDecoder.decode(""));
            return 0;
        }

        // The URL to check is built from the host name and the test file's name.
        String httpUrl = StringDecoder.decode("") + hostname + "" + testFile.getName();

        // The URL's hash and length are appended as check values for the remote service. The int
        // hashCode is widened to long before multiplying, so hash × 13 cannot overflow; for
        // example, 2,000,000,000 gives 26,000,000,000.
        long hash = httpUrl.hashCode();
        httpUrl = StringDecoder.decode("") + httpUrl
                + StringDecoder.decode("") + (hash * 13)
                + StringDecoder.decode("") + httpUrl.length();

        HttpClient web = new HttpClient();

        try {
            // The remote service answers with XML describing the response it got when fetching the
            // test file; 30000 is the timeout argument.
            String xml = web.fetchString(httpUrl, 30000);

            XmlConfig xc = new XmlConfig(xml);
            // If xml is a non-xml, xc will be marked as "not loaded"
            if (xc.isLoaded() == false) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + xml);
                return -1;
            }

            // A missing or non-numeric code becomes -200, which lands in the negative branch with
            // the generic message.
            int respCode = FileUtil2.parseIntOrDefault(xc.getNodeValue(StringDecoder.decode("")), -200);

            if (respCode == 200) {
                return 1;
            }

            // Positive non-200 codes return -2. A 3xx shows the redirect location, a 404 gets its
            // own message, and any other code is shown as is.
            if (respCode > 0) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + respCode + StringDecoder.decode("") + xc.getNodeValue("errorMsg"));
                if (respCode >= 300 && respCode < 400) {
                    String location = xc.getNodeValue("location");
                    patchInfo.setName(StringDecoder.decode("") + location + StringDecoder.decode("") + StringDecoder.decode("") + respCode);
                } else if (respCode == 404) {
                    patchInfo.setName(StringDecoder.decode(""));

                } else {
                    patchInfo.setName(StringDecoder.decode("") + respCode);
                }

                return -2;

            } else { // it is negative return code
                // Negative codes set a message but leave the try block, so after the finally block
                // the method returns 0.
                LoggingFW.log(40000, this, StringDecoder.decode("") + respCode + StringDecoder.decode("") + xc.getNodeValue("errorMsg"));

                if (respCode == EC_HOST_NOT_RESOLVED) {
                    patchInfo.setName(StringDecoder.decode("") + hostname + StringDecoder.decode(""));
                } else if (respCode == EC_CONNECTION_TIMED_OUT) {
                    patchInfo.setName(StringDecoder.decode("") + hostname + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode(""));
                } else {
                    patchInfo.setName(StringDecoder.decode(""));
                }
            }

        } catch (IOException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            return EC_UNEXPECTED_ERROR;
        } finally {
            // The finally block removes the test file on every path through the try block,
            // including the early returns.
            testFile.delete();
        }

        return 0;
    }

    /**
     * Does nothing here; autoRenewIfNecessary calls it after a successful renewal and its email.
     */
    protected void restartProcess() {
    }


    /**
     * Runs the renewal check on request and shows its outcome.
     */
    protected PatchInfo runAutoRenewManually() {

        PatchInfo patchInfo = new PatchInfo();

        // Runs on the request thread, unlike autoRenew, so the page waits for the whole renewal.
        // Code 3 also triggers restartProcess.
        int ret = autoRenewIfNecessary();
        if (ret == 0) {
            patchInfo.setName(StringDecoder.decode(""));
        } else if (ret == 1) {
            patchInfo.setName(StringDecoder.decode(""));
        } else if (ret == 2) {
            patchInfo.setName(StringDecoder.decode(""));
        } else if (ret == 3) {
            patchInfo.setName(StringDecoder.decode(""));
        } else if (ret == 4) {
            patchInfo.setName(StringDecoder.decode(""));
        }

        // Whatever the code, the intro page is shown with the matching message.
        patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
        return patchInfo;
        
    }



    protected CertificateService loadSignerFromJar() {

        // When the separate jar is absent, the class comes from the application's class path.
        // Otherwise a new URLClassLoader is created on each call, with this class's loader as
        // parent.
        String classname = "com.velronia.synssl.i";
        // Use the separate jar if present, otherwise the class path
        File jarFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        try {
            if (! jarFile.exists()) {
                Class<?> clazz = Class.forName(classname);
                // newInstance needs an accessible no-argument constructor; its failures are logged
                // below and give null.
                return (CertificateService)clazz.newInstance();
            }

            URL[] url = { jarFile.toURI().toURL() };
            // URLClassLoader asks its parent first, so a class of the same name already on the
            // application's path takes precedence over the jar's copy.
            Class<?> clazz = Class.forName(classname, true, new URLClassLoader(url, this.getClass().getClassLoader()));

            CertificateService worker = (CertificateService) clazz.newInstance();

            return worker;
        } catch (ClassNotFoundException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        } catch (IllegalAccessException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        } catch (InstantiationException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
        } catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
        }

        // Every failure is logged and gives null, so callers must check for null before using the
        // service.
        return null;
    }

    // Second step of the DNS challenge: fetches the certificate once the user has added the DNS entries.
    protected PatchInfo createCertAfterDnsAdded() {
        PatchInfo patchInfo = new PatchInfo();

        // Both the saved worker and the holder are required; either one missing restarts the
        // wizard at the intro page.
        CertificateService signer = (CertificateService) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_WORKER);

        LetsEncryptParamHolder lp = (LetsEncryptParamHolder) request.getSession().getAttribute(LETS_ENCRYPT_SESSION_PARAMS);
        if (lp == null || signer == null) {
            patchInfo.setName(StringDecoder.decode(""));
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
            return patchInfo;
        }

        try {
            // Completes the certificate on the worker that createCert configured and stored, after
            // the user has added the DNS entries.
            signer.getCertificate();

            File pfxTempPath = signer.generateCertFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
            if (pfxTempPath.exists()) {
                saveConfigAfterCreation(pfxTempPath, lp);

            }

        } catch (SynSSLException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() + StringDecoder.decode("") + e.getErrorCode());

            patchInfo.setName(e.getMessage());
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
            return patchInfo;

        } catch (InvalidInputException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());

            patchInfo.setName(e.getMessage());
            patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
            return patchInfo;
        }

        // Thanks page with isDns true. Runtime exceptions from the certificate service are not
        // caught here and reach handle().
        displayThanks(true, patchInfo, lp, signer);
        return patchInfo;
    }

    protected PatchInfo processCustomResponse() {
        // Shows the opening page by default; subclasses may override this to handle their own
        // button.
        return handleOpening();
    }

    /**
     * The location where openssl binaries are located. A system property can point to a different location than the default.
     * @return	Full path where openssl is located.
     */
    protected String getPathForOpenSSL() {
        // A system property path takes precedence; otherwise the default depends on
        // Platform.isOsCheckZero().
        String customPath = System.getProperty(StringDecoder.decode(""));
        if (customPath != null) {
            return customPath;
        }

        if (Platform.isOsCheckZero()) {
            return StringDecoder.decode("") ; // Default location
        }

        return StringDecoder.decode(""); // Default location
    }

    /**
     * Path of the PFX file used by the product.
     * @return
     */
    protected abstract String getPfxFilePath();

    /**
     * A temporary file gets created and later on replaces the existing PFX file.
     * @return
     */
    protected abstract String getPfxFilePathTemp();

    /**
     * Replaces the PFX file with the temporary one if the temporary file exists.
     *
     * @return true if the file was replaced
     */
    public boolean renamePfxIfNecessary() {
        // Does nothing and returns false when no temporary file exists.
        File pfxTemp = new File(getPfxFilePathTemp());
        if (pfxTemp.exists()) {
            File pfxFile = new File(getPfxFilePath());
            // The old PFX is deleted before the rename; if deletion fails, both files are left in
            // place and false is returned.
            if (pfxFile.exists() && !pfxFile.delete()) {
                LoggingFW.log(40000, this, StringDecoder.decode("") + pfxFile + StringDecoder.decode(""));
                return false;
            }
            if (pfxTemp.renameTo(pfxFile)) {
                return true;
            }
            LoggingFW.log(40000, this, StringDecoder.decode("") + pfxTemp + StringDecoder.decode("") + pfxFile + StringDecoder.decode(""));
        }
        return false;
    }

    // Regenerates the PFX file from the stored certificate properties without requesting a new certificate.
    protected PatchInfo testPfxConverstion() {

        // Always returns to the intro page; a message is set only when loading the properties or
        // generating the PFX fails.
        PatchInfo patchInfo = new PatchInfo();
        patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);

        LetsEncryptCertificates letsEncryptCertificates = new LetsEncryptCertificates();

        try {
    		letsEncryptCertificates.loadProperties();
        } catch (IOException e) {
        	patchInfo.setName(StringDecoder.decode(""));
            return patchInfo;
        }

        LetsEncryptParamHolder params = new LetsEncryptParamHolder();
        // Rebuilds the holder from stored properties, so the PFX is regenerated without calling
        // getCertificateInfo or getCertificate.
        params.challengeType = letsEncryptCertificates.getProperties().getProperty("challengeType");
        params.hostName = letsEncryptCertificates.getProperties().getProperty("hostName");
        params.staging = letsEncryptCertificates.getProperties().getProperty("staging").equals(StringDecoder.decode(""));
        params.webRootPath = letsEncryptCertificates.getProperties().getProperty("webRootPath");

        LetEncryptParamImpl letsEncryptParams = getLetsEncryptParams(params.hostName, params.staging);

        CertificateService signer = loadSignerFromJar();
        try {
            signer.configure(letsEncryptParams);

            File pfxTempPath = signer.generateCertFile(getPathForOpenSSL(), getPfxFilePathTemp(), CERT_PASSWORD);
            if (pfxTempPath.exists()) {
                saveConfigAfterCreation(pfxTempPath, params);
            }
        } catch (SynSSLException e) {
            patchInfo.setName(e.getMessage() + StringDecoder.decode("") + e.getErrorCode());
            return patchInfo;
        } catch (InvalidInputException e) {
            // An InvalidInputException from saving configuration is printed and the page shows no
            // message.
            e.printStackTrace();
        }

        return patchInfo;
    }

    /**
     * Stores the renewal properties and displays the confirmation page.
     *
     * @param patchInfo
     */
    protected void displayThanks(boolean isDns, PatchInfo patchInfo, LetsEncryptParamHolder lp, CertificateService worker) {

        // Uses the same days rule as createCertAutoRun, with a default of 80. The stored
        // renewalAfter and the displayed date each add days × 86,400,000 ms to the current time.
        int days = FileUtil2.parseIntOrDefault(System.getProperty(""), 80);
        // Concatenation stores a null challenge type as the text "null".
        worker.getProperties().put("challengeType", lp.challengeType + "");
        worker.getProperties().put("renewalAfter", System.currentTimeMillis() + (86400000L * days) + "");
        // A null web root is stored as an empty value so the properties always hold the key.
        worker.getProperties().put("webRootPath", (lp.webRootPath == null) ? "" : lp.webRootPath);
        worker.getProperties().put("hostName", lp.hostName);
        // The staging flag is stored as text that autoRenewIfNecessary and testPfxConverstion
        // later compare against.
        worker.getProperties().put("staging", lp.staging ? StringDecoder.decode("") : "false");

        try {
            // A save failure is only logged; the thanks page is still shown, but renewal may then
            // have nothing to read.
            worker.saveProperties();
        } catch (SynSSLException e) {
            LoggingFW.log(40000, this, StringDecoder.decode(""));
        }

        String hostname = lp.hostName;
        // Example: httpPortSSL 8443 appends a separator and 8443 to the host. A value of 443
        // leaves the host unchanged, and an unset value (-1) also leaves it unchanged but sets an
        // extra attribute.
        if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
            hostname += StringDecoder.decode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
        }
        if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
        }

        // Shows the absolute location of the relative "letsEncrypt" working directory.
        request.setAttribute(StringDecoder.decode(""), new File("letsEncrypt").getAbsolutePath());
        request.setAttribute(StringDecoder.decode(""), isDns + "");
        request.setAttribute(StringDecoder.decode(""), FileUtil2.formatDate(System.currentTimeMillis() + (86400000L * days)));
        request.setAttribute(StringDecoder.decode(""), hostname);
        request.setAttribute("staging", lp.staging + "");

        patchInfo.setDescription(LETS_ENCRYPT_THANKS_JSP);
    }

    @Override
    public boolean handle() {

        PatchInfo patchInfo = null;

        // The button parameter selects the step. A missing or unrecognised value runs the OpenSSL
        // check and shows the opening page.
        String button = request.getParameter(StringDecoder.decode(""));
        if (button != null && button.equals(StringDecoder.decode(""))) {
            patchInfo = verifyInput();
        } else if (button != null && button.equals(StringDecoder.decode(""))) {
            patchInfo = createCert();
        } else if (button != null && button.equals(StringDecoder.decode(""))) {
            patchInfo = runAutoRenewManually();
        } else if (button != null && button.equals(StringDecoder.decode(""))) {
        	patchInfo = processCustomResponse();
        } else if (button != null && button.equals(StringDecoder.decode(""))) {
        	patchInfo = createCertAfterDnsAdded();
        } else if (button != null && button.equals(StringDecoder.decode(""))) {
        	patchInfo = testPfxConverstion();
        } else {


            downloadOpenSSLIfNecessary();

            patchInfo = handleOpening();
        }

        // The page title depends on which JSP the chosen step selected.
        if (patchInfo.getDescription().equals(StringDecoder.decode(""))) {

            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + getProductName() + StringDecoder.decode(""));

        } else {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + getProductName() + StringDecoder.decode(""));
        }

        request.setAttribute(StringDecoder.decode(""), new String[][] { { "Home", "app" }, { StringDecoder.decode(""), StringDecoder.decode("") }, { StringDecoder.decode(""), StringDecoder.decode("") } });
        request.setAttribute(StringDecoder.decode(""), patchInfo.getName());
        // childHandler runs after all attributes are set and before dispatch, so subclasses can
        // add or replace attributes.
        this.childHandler();
        this.dispatchToJsp(patchInfo.getDescription());

        // The return value reflects whether the step marked its PatchInfo active.
        return patchInfo.isActive();
    }

    /**
     * Printed on first visit to the "Let's Encrypt" menu option. The page is filled with the parameters used for the
     * last renewal.
     */
    protected PatchInfo handleOpening() {
        LetsEncryptCertificates letsEncryptCertificates = new LetsEncryptCertificates();
        try {
        	// A load failure is ignored so a first visit, with no previous certificate, still
        	// reaches the intro page.
        	letsEncryptCertificates.loadProperties();
        } catch (IOException e) {
            // Ignored; there may be no previous certificate
        }

        long expiryDate = letsEncryptCertificates.getRenewalAfter();
        // The renewal summary appears only when a renewal date is stored and the request lacks the
        // parameter checked here; otherwise the intro form is prefilled below.
        if (expiryDate != 0 && request.getParameter(StringDecoder.decode("")) == null) {

            String challengeType = letsEncryptCertificates.getProperties().getProperty("challengeType");
            // A stored date without a challenge type gives a nothing-to-renew message on the intro
            // page.
            if (challengeType != null && !challengeType.isEmpty()) {
                String hostName = letsEncryptCertificates.getProperties().getProperty("hostName");

                if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) > 0 && AppConfig.getInstance().getIntValue("httpPortSSL", -1) != 443) {
                    hostName += StringDecoder.decode("") + AppConfig.getInstance().getIntValue("httpPortSSL", -1);
                }
                if (AppConfig.getInstance().getIntValue("httpPortSSL", -1) <= 0) {
                    request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
                }
                request.setAttribute("hostName", hostName);
                request.setAttribute("challengeType", challengeType);
                request.setAttribute(StringDecoder.decode(""), FileUtil2.formatDate(expiryDate));
                // A missing or unparseable expDate is formatted from 0.
                request.setAttribute("expDate", FileUtil2.formatDate(FileUtil2.parseLongOrDefault(letsEncryptCertificates.getProperties().getProperty("expDate"), 0)));

                PatchInfo patchInfo = new PatchInfo();
                patchInfo.setActive(true);
                patchInfo.setDescription(StringDecoder.decode(""));
                return patchInfo;

            } else {
                String nothingToRenewMsg = StringDecoder.decode("");

                PatchInfo patchInfo = new PatchInfo();
                patchInfo.setName(nothingToRenewMsg);
                patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
                return patchInfo;
            }
        }

        // Prefills the intro form with whichever of the last run's values are present.
        if (letsEncryptCertificates.getProperties().get("challengeType") != null) {
        	request.setAttribute(StringDecoder.decode(""), letsEncryptCertificates.getProperties().get("challengeType"));
        }
        if (letsEncryptCertificates.getProperties().get("webRootPath") != null) {
        	request.setAttribute(StringDecoder.decode(""), letsEncryptCertificates.getProperties().get("webRootPath"));
        }
        if (letsEncryptCertificates.getProperties().get("hostName") != null) {
            request.setAttribute(StringDecoder.decode(""), letsEncryptCertificates.getProperties().get("hostName"));
        }

        PatchInfo patchInfo = new PatchInfo();
        patchInfo.setActive(true);
        patchInfo.setDescription(LETS_ENCRYPT_INTRO_JSP);
        return patchInfo;
    }

}
