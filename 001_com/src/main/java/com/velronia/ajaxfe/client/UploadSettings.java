/*
 * Configures an upload widget through a serializable bean whose constructor sets most flags and
 * texts, and builds the upload URL. buildUploadUrl returns uploadUrl alone unless customTitle is
 * non-empty; in that case it appends a separator and a token from generateToken. The token mixes
 * values from GWT's client Random with the tokenSuffix field, so two calls usually produce
 * different URLs. setTokenSuffix must run before buildUploadUrl for the suffix to appear.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class UploadSettings implements Serializable{

   private boolean dragEnabled ;
   private boolean resumable;
   /**
    * Only setUploading changes this field; nothing else in this class reads or sets it.
    */
   private boolean uploading = false;;
   /**
    * Appended to each generated token. generateToken replaces null with "" and changes the field
    * itself.
    */
   private String          tokenSuffix;
   /**
    * A non-empty value is what makes buildUploadUrl add a token.
    */
   private String          customTitle;
   private int             maxUploads;
   private String          targetFolder;
   private boolean         enabled;
   private boolean         singleFile;
   private boolean         allowDelete;
   private boolean         allowRemove;
   private boolean         allowUpload;
   private boolean         autoUpload;
   private boolean         showProgressBar;
   private boolean         readOnly;
   private boolean         allowDrop;
   private boolean         allowFolders;
   private String          deleteUrl;
   private boolean         dropZoneVisible;
   private int             uploadCount;
   private int             refreshInterval;
   private String          hintText;
   private String          buttonHint;
   private boolean         allowMultiple;
   private String          dropMessage;
   private boolean         showFileList;
   private boolean         showDetails = true;
   private boolean         confirmDelete;
   private boolean         confirmed;
   private boolean         chunked;
   /**
    * Null until set. The getter returns this same array, so changes to it show here.
    */
   private String[]        allowedExtensions;
   private boolean         allowOverwrite = false;
   private String          serverPath;
   private String          uploadButtonLabel ;

   private String uploadFolder;
   private String uploadUrl;

   public boolean isEnabled() {
      return enabled;
   }

   public String getUploadFolder() {
      return uploadFolder;
   }

   /**
    * Fields not set here keep their initializers or Java defaults. showDetails stays true;
    * allowFolders, chunked, confirmDelete and allowOverwrite stay false; uploadUrl, customTitle
    * and the other strings not set here stay null.
    */
   public UploadSettings() {
      dragEnabled = true;
      refreshInterval = 90;
      maxUploads = 6;
      readOnly = false;
      dropMessage = "Drag files here to upload or click the upload button to select one or more files.";
      hintText = "Click the button on right to upload files";
      enabled = true;
      allowRemove = true;
      allowMultiple = true;
      allowDrop = true;
      allowDelete = true;
      showProgressBar = true;
      dropZoneVisible = true;
      showFileList = true;
      confirmed = false;
      singleFile = false;
      resumable = false;
      allowUpload = true;
      autoUpload = true;
   }

   public String getDropMessage() {
      return dropMessage;
   }

   public String getButtonHint() {
      return buttonHint;
   }

   public boolean isDropZoneVisible() {
      return dropZoneVisible;
   }

   public boolean isAllowFolders() {
      return allowFolders;
   }

   public boolean isAllowDrop() {
      return allowDrop;
   }
   public boolean isAllowRemove() {
      return allowRemove;
   }
   public boolean isAutoUpload() {
      return autoUpload;
   }

   public boolean isShowFileList() {
      return showFileList;
   }
   public String[] getAllowedExtensions() {
      return allowedExtensions;
   }

   public boolean isChunked() {
      return chunked;
   }
   public boolean isResumable() {
      return resumable;
   }
   public boolean isSingleFile() {
      return singleFile;
   }

   public int getMaxUploads() {
      return maxUploads;
   }
   public boolean isConfirmed() {
      return confirmed;
   }
   public boolean isConfirmDelete() {
      return confirmDelete;
   }

   public boolean isAllowMultiple() {
      return allowMultiple;
   }

   public String getDeleteUrl() {
      return deleteUrl;
   }
   public boolean isShowDetails() {
      return showDetails;
   }
   public String   getUploadButtonLabel() {
      return uploadButtonLabel ;
   }

   public boolean isAllowUpload() {
      return allowUpload;
   }
   public boolean isAllowOverwrite() {
      return allowOverwrite;
   }
   public String getTargetFolder() {
      return targetFolder;
   }

   public String getServerPath() {
      return serverPath;
   }

   public boolean isShowProgressBar() {
      return showProgressBar;
   }

   public String getHintText() {
      return hintText;
   }

   public int getUploadCount() {
      return uploadCount;
   }

   public boolean isDragEnabled() {
      return this.dragEnabled ;
   }
   public int getRefreshInterval() {
      return refreshInterval;
   }


   public boolean isUploading() {
      return uploading;
   }
   public String getCustomTitle() {
      return customTitle;
   }
   public boolean isReadOnly() {
      return readOnly;
   }
   public boolean isAllowDelete() {
      return allowDelete;
   }

   public void setAutoUpload(boolean autoUpload) {
      this.autoUpload = autoUpload;
   }
   public void setReadOnly(boolean readOnly) {
      this.readOnly = readOnly;
   }
   public void setUploading(boolean uploading) {
      this.uploading = uploading;
   }
   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
   public void setUploadButtonLabel(String buttonTips) {
      this.uploadButtonLabel = buttonTips;
   }
   public void setConfirmed(boolean confirmed) {
      this.confirmed = confirmed;
   }
   public void setTokenSuffix(String tokenPrefix) {
      this.tokenSuffix = tokenPrefix;
   }
   public void setDragEnabled(boolean enableDragDrop) {
      this.dragEnabled = enableDragDrop;
   }
   public void setAllowedExtensions(String[] allowedExt) {
      this.allowedExtensions = allowedExt;
   }
   public void setAllowOverwrite(boolean allowOverwrite) {
      this.allowOverwrite = allowOverwrite;
   }
   public void setChunked(boolean chunked) {
      this.chunked = chunked;
   }
   public void setShowDetails(boolean showDetails) {
      this.showDetails = showDetails;
   }
   public void setDropZoneVisible(boolean dropZoneVisible) {
      this.dropZoneVisible = dropZoneVisible;
   }
   public void setTargetFolder(String targetFolder) {
      this.targetFolder = targetFolder;
   }
   public void setSingleFile(boolean singleFile) {
      this.singleFile = singleFile;
   }
   public void setCustomTitle(String customTitle) {
      this.customTitle = customTitle;
   }
   public void setDropMessage(String dropMessage) {
      this.dropMessage = dropMessage;
   }
   public void setUploadFolder(String uploadFolder) {
      this.uploadFolder = uploadFolder;
   }
   public void setButtonHint(String buttonHint) {
      this.buttonHint = buttonHint;
   }
   public void setServerPath(String serverPath) {
      this.serverPath = serverPath;
   }
   public void setDeleteUrl(String deleteUrl) {
      this.deleteUrl = deleteUrl;
   }
   public void setAllowDelete(boolean allowDelete) {
      this.allowDelete = allowDelete;
   }
   public void setConfirmDelete(boolean confirmDelete) {
      this.confirmDelete = confirmDelete;
   }
   public void setAllowRemove(boolean allowRemove) {
      this.allowRemove = allowRemove;
   }
   public void setAllowUpload(boolean allowUpload) {
      this.allowUpload = allowUpload;
   }
   public void setShowFileList(boolean showFileList) {
      this.showFileList = showFileList;
   }
   public void setShowProgressBar(boolean showProgressBar) {
      this.showProgressBar = showProgressBar;
   }
   public void setAllowFolders(boolean allowFolders) {
      this.allowFolders = allowFolders;
   }
   public void setAllowMultiple(boolean allowMultiple) {
      this.allowMultiple = allowMultiple;
   }
   public void setResumable(boolean resumable) {
      this.resumable = resumable;
   }
   public void setHintText(String hintText) {
      this.hintText = hintText;
   }
   public void setAllowDrop(boolean allowDrop) {
      this.allowDrop = allowDrop;
   }
   public void setRefreshInterval(int refreshInterval) {
      this.refreshInterval = refreshInterval;
   }
   public void setUploadCount(int uploadCount) {
      this.uploadCount = uploadCount;
   }
   public void setMaxUploads(int maxUploads) {
      this.maxUploads = maxUploads;
   }

   // Builds a token from a random number, 20 random characters, their hash and the suffix.
   private String generateToken() {
      String text = StringDecoder.decode("");
      char[] chars = text.toCharArray();
      // Multiplying by a long literal keeps the product in long range. nextInt(Integer.MAX_VALUE)
      // returns 0 to 2147483646, and a value of 1000 gives 4931000.
      long longR = Random.nextInt(Integer.MAX_VALUE) * 4931L;
      StringBuffer sb = new StringBuffer();
      for( int x = 0; x < 20; x++) {
         // The index ranges from 0 to chars.length - 2.
         int i = Random.nextInt(chars.length-1);
         sb.append(chars[i]);
      }

      // Normalizes the field itself, so later calls also see "".
      if( tokenSuffix == null ) tokenSuffix = "";
      // The separator and the suffix become part of sb, so the hash below covers them.
      sb.append(StringDecoder.decode("")).append(tokenSuffix);

      // The layout is the random number, the 20 characters, the separator, the suffix, the hash
      // times 4999, and the suffix again. The hash product is a long, so it can be negative but
      // cannot overflow. The empty-string pieces only force string concatenation.
      return longR + "" +  sb.toString() +"" + (sb.toString().hashCode()*4999L)+ "" + tokenSuffix;
   }

   // Appends a generated token to the upload URL when a custom title is set.
   public String buildUploadUrl() {
      if( customTitle != null && !customTitle.isEmpty()) {
         // A null uploadUrl is concatenated as "null" here, while the else branch returns it as
         // null.
         return uploadUrl + StringDecoder.decode("") + generateToken();
      } else {
         return  uploadUrl;
      }	
   }

   /**
    * Read only by buildUploadUrl; uploadUrl has no getter.
    */
   public void setUploadUrl(String uploadUrl1) {
      this.uploadUrl = uploadUrl1;
   }



}
