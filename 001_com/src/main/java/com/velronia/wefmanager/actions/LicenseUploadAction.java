/*
 * Handles license file uploads and license checks. One action runs a runtime check; another first
 * saves and extracts an uploaded archive into the Updater's target folder and then runs that
 * check. With any other action, or none, checkLicense reloads through the Updater and redirects
 * based on the outcome, the license type and request attributes. processUpload reports failures as
 * request attributes instead of throwing, so the runtime check and its redirect follow every
 * upload attempt.
 */
package com.velronia.wefmanager.actions;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.common.upload.FileUploader;
import com.velronia.common.upload.UploadException;
import com.velronia.common.upload.UploadedFile;
import com.velronia.util.ArchiveUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.Updater;
import com.velronia.sradef.servlet.BaseHandler;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license2.RuntimeChecker;
import com.velronia.wefmanager.license2.TrialManager;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import unnamed.StringDecoder;

public class LicenseUploadAction extends BaseHandler {

    @Override
    public boolean handleRequest() {
        String action;

        if ((action = request.getParameter(StringDecoder.decode(""))) != null && action.equals(StringDecoder.decode(""))) {
            checkRuntime();
        } else if (action != null && action.equals(StringDecoder.decode(""))) {
            processUpload();
            checkRuntime();
        } else {
            // Only this branch passes on a result; checkLicense returns true unless an exception
            // other than VelroniaException escapes it.
            return checkLicense();
        }
        return true;
    }

    /**
     * The uploaded file is saved into the target folder on top of an
     * existing file, extracted there and then deleted.
     */
    private void processUpload() {
        try {
            File dest = Updater.getInstance().getTargetFolder();
            FileUploader upl = new FileUploader();

            // Allow max of 500KB upload
            upl.setTargetFolder(dest.getAbsolutePath());
            // Files are written under the Updater's target folder and capped at 500000 bytes.
            upl.setMaxSize(500000);

            List files;

            // Exactly one uploaded file is accepted; zero files or several set an error attribute
            // in the else branch.
            if ((files  = upl.parseRequest(request)).size() == 1) {
                String filename = ((UploadedFile)files.get(0)).getFileName();
                // The name must equal a fixed file name, ignoring case. Any other name ends the
                // upload with an attribute, and nothing is saved.
                if (!filename.equalsIgnoreCase(StringDecoder.decode(""))) {
                    request.setAttribute("", StringDecoder.decode(""));
                    return;
                }
                File file= new File(dest, filename);

                if (file.exists()) {
                    file.delete();
                }

                ((UploadedFile)files.get(0)).saveTo(file);
                // A non-positive extract result ends the method with no success attribute. The
                // archive file is deleted only after a successful extraction.
                if (ArchiveUtil.extract(file.getAbsolutePath(), dest.getAbsolutePath()) <= 0) {
                    return; // Error
                }

                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + buildMessage());

                file.delete();
            } else {
                request.setAttribute("", StringDecoder.decode(""));
            }
        } catch (IOException e) {
            // The first three exception types are logged at level 40000 and reported. Upload and
            // other exceptions are only reported, as a request attribute carrying their message.
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            request.setAttribute("", StringDecoder.decode("") + e.getMessage());
        } catch (ServletException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            request.setAttribute("", StringDecoder.decode("") + e.getMessage());
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
            request.setAttribute("", StringDecoder.decode("") + e.getMessage());
        } catch (UploadException e) {
            request.setAttribute("", StringDecoder.decode("") + e.getMessage());
        } catch (Exception e) {
            request.setAttribute("", StringDecoder.decode("") + e.getMessage());
        }
    }


    /**
     * Reloads and, depending on the result and the request attributes,
     * redirects or shows an alert.
     */
    private boolean checkLicense() {

        try {
            // When reload returns true the license is treated as loaded. False sets an attribute
            // and redirects without involving the trial manager.
            if (Updater.getInstance().reload()){
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
                // For license types above 1 other than 100, let the trial manager handle the request
                int v = LicenseLimits.getInstance().getLicenseType();
                // For example, type 2 goes through the trial manager, while types 0, 1 and 100 do
                // not.
                if (v>1 && v !=100) {
                    TrialManager.getInstance().process(request, 0);
                }

                // The attribute read here may have been set by the trial manager. When it is
                // absent or equals a fixed value, the default redirect is used; one other value
                // only redirects, and any remaining value shows an alert before redirecting.
                if (request.getAttribute(StringDecoder.decode("")) != null && !request.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
                    if (request.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {  // No custom message. Just need to redirect
                        request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
                        redirectTo(StringDecoder.decode(""));
                    } else {
                        // Custom message. Display it and redirect
                        setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
                    }
                } else {
                        redirectTo(StringDecoder.decode(""));
                }
            } else {

                request.setAttribute(StringDecoder.decode(""), "");
                redirectTo(StringDecoder.decode(""));
            }
        } catch (VelroniaException e) {
            setAlertAndRedirect(StringDecoder.decode(""), StringDecoder.decode(""));
        }
        return true;
    }

    /**
     * Runs the runtime check, sets an attribute on a match and redirects.
     */
    private void checkRuntime() {
        RuntimeChecker rc = new RuntimeChecker();

        // The attribute is set only when the property matches and the implementation code is 1;
        // the redirect happens in every case.
        if (rc.matchesSystemProperty()){
            if (rc.detectImplementation() ==1){
                request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
            }
        }
        redirectTo(StringDecoder.decode(""));
    }

    private String buildMessage() {
        return StringDecoder.decode("");
    }

}
