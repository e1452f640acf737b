/*
 * Handles an upload form that takes archive files, unpacks each into a working folder under the
 * data folder, checks what was extracted and loads a Template from it. handle either forwards to
 * the form page or, for the matching action, calls runBackup, which parses the multipart request
 * and passes each stored archive to backupFile. backupFile extracts the archive, has
 * addStatusItems add pass or fail StatusItems, loads the template and mails a report through
 * sendReport. All results go into one shared statusList. When no failure was counted, the working
 * folder is copied to a numbered backup folder and the template is registered with
 * TemplateManager; the working folder is deleted after each archive either way.
 */
package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.fileupload.FileItem;
import com.velronia.commons.fileupload.FileUploadException;
import com.velronia.commons.fileupload.ServletUploader;
import com.velronia.commons.util.ArchiveUtil;
import com.velronia.commons.util.PersistentCounters;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.model.FileInfo;
import com.velronia.sradef.template.Template;
import com.velronia.sradef.template.TemplateItem;
import com.velronia.sradef.template.TemplateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupPage extends FileUpload {

  /**
   * Generate status list for a file
   *
   * @param baseDir - the dir of the newly loaded archive
   * @param result - holds the status list
   * @param imageFile - the image file to be tested
   * @param files - all files extracted from the archive
   */
  private void addStatusItems(String baseDir, List<StatusItem> result, FileInfo imageFile, List<String> files
    ) {

    // Each presence check looks up a path built from baseDir in the list filled during extraction,
    // so it matches only entries listed with that same prefix; a hit adds a passed item and a miss
    // adds a failed one.
    if (files.contains(baseDir + "")) {
      result.add(new StatusItem(this, unnamed.D.k(""), "", true));
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

    if (files.contains(baseDir + "")) {
      result.add(new StatusItem(this, unnamed.D.k(""), "", true));
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

    if (files.contains(baseDir + "")) {
      result.add(new StatusItem(this, unnamed.D.k(""), "", true));
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

    if (files.contains(baseDir + "")) {
      result.add(new StatusItem(this, unnamed.D.k(""), "", true));
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

    if (files.contains(baseDir + "")) {
      result.add(new StatusItem(this, unnamed.D.k(""), "", true));
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

    // Unlike the other presence checks, this path has an extra segment appended after baseDir.
    if (files.contains(baseDir + "" + unnamed.D.k(""))) {
      result.add(new StatusItem(this, unnamed.D.k(""), "", true));
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

    if (files.contains(baseDir + "")) {
      result.add(new StatusItem(this, unnamed.D.k(""), "", true));
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

    // The seven presence checks and this image check each add exactly one item, so every call
    // appends eight items to result.
    if (imageFile != null) {
      // Exactly 160 by 120 passes plainly; any other size also counts as passed, but its text
      // carries the real width and height, e.g. 320 and 240, so it never raises the error count. A
      // missing image is the only failing case here.
      if (imageFile.getWidth() == 160 &&
          imageFile.getHeight() == 120) {
        result.add(new StatusItem(this, unnamed.D.k(""), "", true));
      }
      else {
        result.add(new StatusItem(this, unnamed.D.k("") +
            imageFile.getWidth() + unnamed.D.k("") +
            imageFile.getHeight() + unnamed.D.k(""), "", true));
      }
    }
    else {
      result.add(new StatusItem(this, unnamed.D.k(""), "", false));
    }

  }

  /**
   * Extract an uploaded archive, load its template and add the results to statusList
   * @param filePath - full path to the uploaded archive
   * @param targetDir - dir to put uploaded files
   * @param statusList - client can report status
   * @param template - loaded from the extracted files
   * @return boolean - true if the operation succeeded, false otherwise
   */
  protected boolean backupFile(String filePath, String targetDir,
    List<StatusItem> statusList, Template template) {
    try {
      FileInfo thumbNail = null;
      List<String> files = new ArrayList<String> (10);
      // A null filter is passed, and files is filled with the extracted entry paths, which both
      // the loop below and addStatusItems read.
      ArchiveUtil.extractMatching(filePath, targetDir, null, files);
      // Find the thumbnail among the extracted images
      for (int i = 0; i < files.size(); i++) {
        String fileName = files.get(i);
        // Only entries whose lowercased name ends with the given suffix are wrapped as FileInfo,
        // with the content type set to the entry's path under targetDir.
        if (fileName.toLowerCase().endsWith(unnamed.D.k(""))) {
          File file = new File(files.get(i));
          FileInfo imageFile = new FileInfo(file.getAbsolutePath());
          imageFile.setContentType(targetDir + file.getName());

          // The last matching entry with the expected name becomes the thumbnail; if none matches,
          // thumbNail stays null and the image check fails.
          if (file.getName().equals(""
              )) {
            thumbNail = imageFile;
          }
        }
      }

      addStatusItems(targetDir, statusList, thumbNail, files);

      // The template is read from all of targetDir, so it sees every file now in the working
      // folder, not only those from this archive.
      template.load(new File(targetDir), false);
      if (template.isValid()) {
        List<TemplateItem> templateEntries = template.getTags();
        StringBuffer templates = new StringBuffer();
        // The summary starts with the tag count, then adds one block per tag holding its type,
        // source, note and title.
        templates.append(unnamed.D.k("") + templateEntries.size() + unnamed.D.k(""));
        for (int i = 0; i < templateEntries.size(); i++) {
          templates.append(unnamed.D.k(""));
          templates.append(templateEntries.get(i).getType()).append(unnamed.D.k("")).append(
            templateEntries.get(i).getSource()).append(unnamed.D.k(""));
          templates.append(templateEntries.get(i).getNote()).append(unnamed.D.k("")).
              append(templateEntries.get(i).getTitle()).append(unnamed.D.k(""));
        }
        templates.append(unnamed.D.k(""));
        // The template error is passed as detail, but render shows detail only for failed items,
        // so it stays hidden on this passed item.
        statusList.add(new StatusItem(this, templates.toString(),template.getError(),true));
        // Mail a report for the loaded template
        sendReport(filePath, template);
      }
      else {
        // An invalid template adds a failed item, yet backupFile still returns true; only a
        // VelroniaException leads to false.
        statusList.
            add(new StatusItem(this, unnamed.D.k(""), template.getError(), false));
      }

      // The archive is deleted only after sendReport, which attaches it by this same path.
      File file = new File(filePath);
      file.delete();
      return true;
    }
    catch (VelroniaException ex) {
      // On a VelroniaException the archive is left in place, and the caller records the failure.
      LoggingFW.logError(40000, this, ex.getMessage(), ex);
    }
    return false;
  }

  /**
   * Builds a mail whose caption and body carry the worker prefix, and whose body adds the template
   * name, main category and sub category, each line ended by CRLF. It sends the mail with two
   * attachments; for an invalid template nothing is sent.
   */
  protected void sendReport(String filePath, Template template) {
    if (!template.isValid()) {
      return;
    }
    String caption = unnamed.D.k("") + worker.getPrefix();
    StringBuffer body = new StringBuffer
        (unnamed.D.k("") + worker.getPrefix() + unnamed.D.k(""));
    body.append(unnamed.D.k("") +
                template.getTemplateName() +
                "\r\n");
    body.append(unnamed.D.k("") +
                template.getMainCategory() +
                "\r\n");
    body.append(unnamed.D.k("") +
                template.getSubCategory() +
                "\r\n");
    MailUtil mail = getMailer();
    List<String> attachments = new ArrayList<String> (10);
    attachments.add(filePath);
    // The second attachment path uses only the name of the template directory, not its full path.
    attachments.add(template.getDirectory().getName() +
                    FileUtil2.FILE_SEPARATOR + "");

    try {
      mail.setFrom(
          unnamed.D.k(""));
      mail.setReplyTo(unnamed.D.k(""));
      mail.sendMessage(
          "", "", "", caption, body.toString(),
          false, attachments);
    }
    catch (VelroniaException ex) {
      // Mail failures are logged and not rethrown, so a failed report does not fail the backup.
      LoggingFW.logError(40000, this, ex.getMessage(), ex);
    }

  }

  /**
   * Do the actual backup
   */
  protected void runBackup() {

    // One status list serves every uploaded file in the request, and it is never cleared between
    // files.
    List<StatusItem> statusList = new ArrayList<StatusItem> (20);
    StringBuffer resultForClient = new StringBuffer("");

    // mkdir creates only the last folder level, and its result is not checked.
    String rootDir = StaticConfig.getInstance().getDataFolder() + unnamed.D.k("");
    File rootDirFile = new File(rootDir);
    if (!rootDirFile.exists()) {
      rootDirFile.mkdir();
    }
    ServletUploader settings = new ServletUploader();
    // The total request size is close to Integer.MAX_VALUE, while each single file is capped at
    // 500000 bytes.
    settings.setSizeMax( Integer.MAX_VALUE - 1);
    settings.setFileSizeMax(500000);
    settings.setFilePath(rootDir);
    Template template = new Template();

    // Each run takes a new value from the persistent counter, even if the upload later fails, so
    // backup folder names differ from run to run.
    String backupDirName = "" + worker.getPrefix() +
        "" +
        PersistentCounters.getDefaultInstance().increment(unnamed.D.k(""));
    int overallErrorCount = 0;
    try {

      List<FileItem> uploads = settings.parseRequest(request);
      for (int i = 0; i < uploads.size(); i++) {
        FileItem uFile;
        if ( (uFile = uploads.get(i)) != null) {
          try {
            if (!uFile.isFormField()) {
              if (uFile.getSize() > 0) {
                // Only the last name segment of the client-sent name is kept, so the archive is
                // written directly into rootDir.
                File srcFile = new File(uFile.getName());
                String fullFilePath = rootDir + srcFile.getName();
                uFile.write( new File(fullFilePath));

                statusList.add(new StatusItem(this, fullFilePath + unnamed.D.k(""), "", true));

                // backupFile extracts into the same rootDir the archive was written to.
                if (!backupFile(fullFilePath, rootDir, statusList, template)) {
                  LoggingFW.log(40000, this,
                                unnamed.D.k(""));
                  statusList.
                      add(new
                          StatusItem(this, unnamed.D.k("") + fullFilePath, unnamed.D.k(""), false));
                  overallErrorCount++;
                }

                StringBuffer resultForFile = new StringBuffer("");
                resultForFile.append(
                    unnamed.D.k("") + uFile.getName() + unnamed.D.k("") );
                // Because statusList grows across files, this loop re-renders and recounts items
                // from earlier files too, so a failed item from the first file adds to
                // overallErrorCount again while the second file is reported.
                for (int k = 0; k < statusList.size(); k++) {
                  if (statusList.get(k).selected == false) {
                    overallErrorCount++;
                  }
                  resultForFile.append(statusList.get(k).render()).
                      append("\r\n");
                }

                // The copy runs only while no failure has been counted for this file or any
                // earlier file in the request.
                if (overallErrorCount == 0) {
                  // copy the extracted files to the backup directory
                  String backupPath = "" + FileUtil2.FILE_SEPARATOR + backupDirName;
                  FileUtil2.copyDirectory(new File(rootDir), new File(backupPath),
                                   null,true);
                }

                // The working folder is removed after every archive, whether or not it was copied.
                if (!FileUtil2.deleteRecursively(new File(rootDir))) {
                  LoggingFW.log(40000, this,
                                unnamed.D.k(""));
                }

                // The per-file summary shows the current list size and the running error count.
                resultForFile.
                    append(unnamed.D.k("") +
                           statusList.size() +
                           unnamed.D.k("") +
                           overallErrorCount +
                           unnamed.D.k("") );
                resultForClient.append(resultForFile.toString());

              }
            }
          }
          catch (Exception ex) {
            // An exception for one file is logged and added as a failed item but does not raise
            // overallErrorCount directly; the loop goes on with the next upload.
            LoggingFW.log(40000, this,
                          unnamed.D.k("") +
                          ex.getMessage());
            statusList.add(new StatusItem(this, unnamed.D.k(""), ex.getMessage(), false));
          }
        }
      }

    }
    catch (FileUploadException ex) {
      // A request that cannot be parsed shows an error and ends the run before any template is
      // registered.
      displayError(unnamed.D.k(""),
                          unnamed.D.k("") + ex.getMessage());
      return;
    }

    // The registered template is the one loaded last, with its directory pointed at the backup
    // folder named by backupDirName.
    if (overallErrorCount == 0) {
      template.setDirectory(new File(
          "" + FileUtil2.FILE_SEPARATOR + backupDirName));
      TemplateManager.getInstance().addTemplate(template);
      resultForClient.append(unnamed.D.k(""));
      resultForClient.append(StaticConfig.getInstance().getControllerPath()).
          append(unnamed.D.k("")).
          append(backupDirName).append(unnamed.D.k(""));
    }
    // The collected report is shown through displayError on success as well as on failure.
    displayError(unnamed.D.k(""), resultForClient.toString());
  }

  @Override
  public boolean handle() {
    // Without the action parameter the form page is shown and true is returned; the matching
    // action runs the backup, and that path and any other action value return false.
    String action = request.getParameter(unnamed.D.k(""));
    if (action == null) {
      request.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
      request.setAttribute(unnamed.D.k(""), unnamed.D.k(""));
      dispatchToJsp(unnamed.D.k(""));
      return true;
    }

    if (action.equals(unnamed.D.k(""))) {
      runBackup();
    }

    return false;
  }

}
