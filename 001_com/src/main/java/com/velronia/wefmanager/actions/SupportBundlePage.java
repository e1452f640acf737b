/*
 * Runs a support page that either shows diagnostic paths or sends a support report. Without the
 * submit command, it puts the configuration file path, the log directory path and a setting into
 * the request and moves to the page. With the command, it builds a plain-text body from the user's
 * message and generated report lines, and collects optional attachments. It then tries
 * LicenseSubmitter and falls back to EmailSender, ending in an alert and a redirect.
 */
package com.velronia.wefmanager.actions;

import com.velronia.common.errors.ProcessingException;
import com.velronia.common.errors.StoreException;
import com.velronia.util.ArchiveUtil;
import com.velronia.util.LicenseSubmitter;
import com.velronia.util.TempFileManager;
import com.velronia.util.Validatable;
import com.velronia.logging.Logger2;
import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.config.ServerConfig;
import com.velronia.sradef.config.Settings;
import com.velronia.wefmanager.cache.AccountManager;
import com.velronia.wefmanager.license2.EmailSender;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class SupportBundlePage extends BaseDiagnosticServlet {

    /**
     * Every line of the report body ends with CRLF.
     */
    private static final String NEWLINE = "\r\n";

    /**
     * The to address, from address, license key and message are all required. Each attach flag
     * counts as set when its parameter is present at all, whatever its value.
     */
    private void submitReport() {

        String toEmailAddress = request.getParameter(StringDecoder.decode(""));
        String fromEmailAddress = request.getParameter(StringDecoder.decode(""));
        String actualId = request.getParameter(StringDecoder.decode(""));
        String licenseKey = request.getParameter(StringDecoder.decode(""));
        boolean attachConfigurationFiles = request.getParameter(StringDecoder.decode("")) != null;
        boolean attachLogFiles = request.getParameter(StringDecoder.decode("")) != null;
        boolean attachSystemInfo = request.getParameter(StringDecoder.decode("")) != null;
        String emailMessage = request.getParameter(StringDecoder.decode(""));

        if (toEmailAddress != null && fromEmailAddress != null && licenseKey != null && emailMessage != null) {
            StringBuffer sb = new StringBuffer();
            // The user's message comes first, followed by one blank line before the generated
            // report.
            sb.append(emailMessage).append(NEWLINE).append(NEWLINE);

            // appendReport fills both the body and this list. The same list then goes to whichever
            // sender runs.
            List<File> fileAttachments = new ArrayList<File>();
            appendReport(sb, actualId, attachConfigurationFiles, attachLogFiles, attachSystemInfo, fileAttachments);

            String errorMsg = StringDecoder.decode("");
            // The Validatable passed here reports valid on every call, so that check never blocks
            // the submission.
            int reply = new LicenseSubmitter().submitRequest(2, errorMsg, "", fromEmailAddress, toEmailAddress, StringDecoder.decode(""), licenseKey, sb.toString(), false, new Validatable() {
                @Override
                public boolean isValid() {
                    return true;
                }
            }, fileAttachments);

            // A reply of 1 or 2 counts as success and stops here. Any other reply retries the same
            // body and attachments through EmailSender.
            if (reply == 1 || reply == 2) {
                setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {

                EmailSender emailSender = new EmailSender();
                try {

                    // The same 1-or-2 rule applies on this path. Another reply shows a different
                    // alert, and a ProcessingException is logged at level 40000 before its own
                    // alert.
                    if ((reply = emailSender.sendEmail(fromEmailAddress, toEmailAddress, StringDecoder.decode(""), "", "", licenseKey, sb.toString(),
                            fileAttachments, false, false, false)) == 1 || reply == 2) {
                        setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
                    } else {
                        setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));

                    }

                } catch (ProcessingException e1) {
                    Logger2.log(40000, this, StringDecoder.decode("") + e1.getMessage());
                    setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
                }
            }
        } else {
            // Go back to the UI page
            request.setAttribute("", StringDecoder.decode(""));
            // This is reached when any required field is missing. The attribute set just above
            // lets the page show why.
            showDiagnostics();
        }
    }

    @Override
    public boolean execute() {
        // These stores run before the command check, so they apply to both branches.
        storeString(StringDecoder.decode(""));
        storeTable(new String[][] { { "", StringDecoder.decode("") },
                                    { StringDecoder.decode(""), StringDecoder.decode("") } });

        String command;
        if ((command = request.getParameter(StringDecoder.decode(""))) != null && command.equals(StringDecoder.decode(""))) {
            submitReport();
        } else {
            showDiagnostics();
        }

        return true;
    }

    /**
     * The configuration file is attached without checking that it exists. Log zipping errors are
     * kept in error rather than thrown, so the report is still written. The error text appears
     * after the header lines and the failed zip is not attached.
     */
    private void appendReport(StringBuffer sb, String actualId, boolean attachConfigurationFiles, boolean attachLogFiles, boolean attachSystemInfo,
            List<File> fileAttachments) {

        String error = null;
        if (attachConfigurationFiles) {
            File wefConfigFile = new File(ServerConfig.getInstance().getHomeDirPath(), "");
            fileAttachments.add(wefConfigFile);
        }

        if (attachLogFiles) {

            File logDir = new File(StringDecoder.decode(""));
            // Adding the current time in milliseconds makes the temp file name differ between
            // calls.
            File tempZipFile = TempFileManager.getInstance().createTempFile(
                    new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis()).toString(), true,
                    StringDecoder.decode(""));
            try {
                // Only files whose names end with the decoded suffix go into the archive.
                ArchiveUtil.zipDirectory(logDir.getAbsolutePath(), tempZipFile.getAbsolutePath(), new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(StringDecoder.decode(""));
                    }
                });
                // The zip is added only after zipDirectory returns, so a failed archive is never
                // attached.
                fileAttachments.add(tempZipFile);
            } catch (ProcessingException e) {
                error = StringDecoder.decode("") + e.getMessage();
            } catch (IOException e) {
                error = StringDecoder.decode("") + e.getMessage();
            } catch (StoreException e) {
                error = StringDecoder.decode("") + e.getMessage();
            }

        }

        sb.append(StringDecoder.decode("")).append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(Settings.getInstance().getString("")).append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(Updater.getInstance().getVersion()).append(NEWLINE);
        sb.append(StringDecoder.decode("")).append(actualId).append(NEWLINE);
        try {
            // Catching Throwable means a failure here, even an Error, becomes one line with the
            // class name and message. If the accounts count succeeds but the users count fails,
            // the accounts line stays and the failure line follows it.
            sb.append(StringDecoder.decode("")).append(AccountManager.getInstance().getAccounts().size()).append(NEWLINE);
            sb.append(StringDecoder.decode("")).append(AccountManager.getInstance().getUsers().size())
                    .append(NEWLINE);
        } catch (Throwable e) {
            sb.append(new StringBuilder(StringDecoder.decode("")).append(e.getClass().getName())
                    .append(StringDecoder.decode("")).append(e.getMessage()).toString()).append(NEWLINE);
        }

        // For example, an IOException while zipping leaves its prefixed message here, between the
        // count lines and the closing line.
        if (error != null) {
            sb.append(error).append(NEWLINE);
        }
        sb.append(StringDecoder.decode("")).append(NEWLINE);

        if (attachSystemInfo) {
            // Append java system properties
            sb.append(NEWLINE).append(NEWLINE);
            sb.append(StringDecoder.decode("")).append(NEWLINE);
            sb.append(StringDecoder.decode("")).append(NEWLINE);
            sb.append(StringDecoder.decode("")).append(NEWLINE);

            Properties props = System.getProperties();
            // Each property is written as key, separator, value. System.getProperty returns null
            // for a non-String value, and StringBuffer then appends the text null.
            for (Enumeration en = props.keys(); en.hasMoreElements();) {
                String key = en.nextElement().toString();
                String value = System.getProperty(key);
                sb.append(key).append(StringDecoder.decode("")).append(value).append(NEWLINE);
            }
        }

    }

    private void showDiagnostics() {
        // This builds the same configuration file path that appendReport attaches, so the page
        // shows the file that would be sent.
        File wefConfigFile = new File(ServerConfig.getInstance().getHomeDirPath(), "");
        File logDir = new File(StringDecoder.decode(""));
        request.setAttribute(StringDecoder.decode(""), wefConfigFile.getAbsolutePath());
        request.setAttribute(StringDecoder.decode(""), logDir.getAbsolutePath());
        request.setAttribute("", Settings.getInstance().getString(""));
        redirectTo(StringDecoder.decode(""));
    }

}
