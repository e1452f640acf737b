/*
 * Handles update requests by reading an action parameter and picking one of three paths: show the
 * patch result page, upload and unpack a patch archive and then show that page, or ask
 * VersionManager whether a newer version exists. The upload path writes the single uploaded file
 * into the patches directory, extracts it there and records the outcome as request attributes.
 * dispatchPatchResult reads no upload state itself, so the patch page sees the upload outcome only
 * through attributes set earlier on the same request. Every path returns true.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.fileupload.ServletUploader;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.RequestHelper;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.DriverProbe;
import com.velronia.wefmanager.util.LicenseChecker;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

import unnamed.StringDecoder;

/**
 * Checks for a newer version of the product and handles the upload of a patch.
 */
public class CheckForNewVersion extends RequestHelper {
   public CheckForNewVersion() {
   }

   /**
    * Checks whether a newer version is available and presents the outcome.
    * 
    * @return always true
    */
   private boolean checkUpdateStatus() {
      // A VelroniaException from the version check shows the error page, and the method still
      // returns true so handle() reports the request as handled.
      try {
         if (VersionManager.getInstance().checkForNewVersion()) {
            request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

            int licType = LicBean.getInstance().getLicType();
            // A license type of 2 or more triggers applyDiscount, except type 100; types 0, 1 and
            // 100 skip it.
            if (licType > 1 && licType != 100)
               LicenseChecker.getInstance().applyDiscount(request, 0);

            // An attribute, possibly set by applyDiscount, chooses the page: absent or equal to
            // the first value goes to the default JSP, an empty-string value goes to another JSP
            // after one more attribute is set, and any other value shows an error.
            if (request.getAttribute(StringDecoder.decode("")) != null && !request.getAttribute(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
               if (request.getAttribute(StringDecoder.decode("")).equals("")) {
                  request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
                  dispatchToJsp(StringDecoder.decode(""));
               } else
                  displayError(StringDecoder.decode(""), StringDecoder.decode(""));
            } else {
               dispatchToJsp(StringDecoder.decode(""));
            }
         } else {
            // When no newer version exists, an attribute is set to an empty string before
            // dispatching.
            request.setAttribute(StringDecoder.decode(""), "");
            dispatchToJsp(StringDecoder.decode(""));
         }
      } catch (VelroniaException e) {
         displayError(StringDecoder.decode(""), StringDecoder.decode(""));
      }
      return true;
   }

   private String getPatchMessage() {
      return StringDecoder.decode("");
   }

   @Override
   public boolean handle() {
      String tmpAction;

      // Check if a patch was attempted
      if ((tmpAction = request.getParameter(StringDecoder.decode(""))) != null && tmpAction.equals(StringDecoder.decode(""))) {
         dispatchPatchResult();
         return true;
      }

      // tmpAction still holds the value assigned in the previous condition, so a missing parameter
      // falls through to the update check.
      if (tmpAction != null && tmpAction.equals(StringDecoder.decode(""))) {
         uploadPatch();
         dispatchPatchResult();
         return true;
      }
      return checkUpdateStatus();
   }

   private void dispatchPatchResult() {
      DriverProbe dp = new DriverProbe();
      // The extra attribute is set only when the probe's property matches and the driver level is
      // exactly 1; the same JSP is dispatched either way.
      if (dp.matchesProperty() && dp.probeDriverLevel() == 1) {
         request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
      }
      dispatchToJsp(StringDecoder.decode(""));
   }

   private void uploadPatch() {
      try {
         File dir2Put = VersionManager.getInstance().getPatchesDir();
         ServletUploader su = new ServletUploader();
         su.setFilePath(dir2Put.getAbsolutePath());
         // The uploader is given a 500000 limit, and the upload is parsed straight into the
         // patches directory.
         su.setFileSizeMax(500000);
         List<FileItem> fileItems = su.parseRequest(request);
         // Zero or several uploaded items are rejected with an error attribute.
         if (fileItems.size() == 1) {
            FileItem eachFileItem = fileItems.get(0);
            // Only the expected patch file name is accepted
            String fileName = eachFileItem.getName();
            if (fileName.equalsIgnoreCase(StringDecoder.decode(""))) {
               File tmpFile;
               // An earlier file with the same name is deleted first so the write replaces it.
               if ((tmpFile = new File(dir2Put, fileName)).exists())
                  tmpFile.delete();
               eachFileItem.write(tmpFile);
               // The archive is deleted only when extraction reports a positive count; otherwise
               // it stays in the patches directory.
               if (ArchiveUtil.extractArchive(tmpFile.getAbsolutePath(), dir2Put.getAbsolutePath()) > 0) {
                  // File was extracted, delete this file
                  request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + getPatchMessage());
                  tmpFile.delete();
               }
            } else {
               request.setAttribute("", StringDecoder.decode(""));
            }
         } else { // If there is not exactly one file
            request.setAttribute("", StringDecoder.decode(""));
         }
      } catch (IOException ioe) {
         // IO, servlet and Velronia failures are logged at level 40000, and their message is
         // copied into an attribute for the result page.
         LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getMessage());
         request.setAttribute("", StringDecoder.decode("") + ioe.getMessage());
      } catch (ServletException se) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + se.getMessage());
         request.setAttribute("", StringDecoder.decode("") + se.getMessage());
      } catch (VelroniaException synu) {
         LoggingFW.log(40000, this, StringDecoder.decode("") + synu.getMessage());
         request.setAttribute("", StringDecoder.decode("") + synu.getMessage());
      } catch (FileUploadException fue) {
         // Upload and other exceptions are not logged, only reported through the attribute.
         request.setAttribute("", StringDecoder.decode("") + fue.getMessage());
      } catch (Exception e) {
         request.setAttribute("", StringDecoder.decode("") + e.getMessage());
      }
   }

}
