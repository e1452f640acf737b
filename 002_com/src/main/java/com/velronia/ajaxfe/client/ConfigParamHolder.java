/*
 * Carries the file manager's client settings as a Serializable bean that
 * FileManService.getConfigParameters returns over GWT RPC: feature switches, upload, download and
 * preview URLs, display texts and CSRF material. The no-argument constructor seeds defaults, and
 * the setters then overwrite fields one by one. Apart from getUploadUrl, each public accessor only
 * reads or writes its own field. getUploadUrl appends a freshly generated token from the private
 * getCsrfToken whenever csrfParamForUpload is non-empty, so a value given to setCsrfToken ends up
 * in each such URL.
 */
package com.velronia.ajaxfe.client;

import com.google.gwt.user.client.Random;

import java.io.Serializable;

import unnamed.StringDecoder;

public class ConfigParamHolder implements Serializable {

	/**
	 * Appended twice to each generated upload token and never returned by a getter of its own.
	 * getCsrfToken replaces null here with an empty string, so the field stays non-null afterwards
	 * until setCsrfToken is called again.
	 */
	private String csrfToken;
	private String windowTitle;
	/**
	 * Defaults to 6 in the constructor. It is stored and returned as given, with no range check in
	 * this class.
	 */
	private int pubLinkExpIndex;

	private int numDaysToGoBackForSearch;
	/**
	 * Starts false through its initializer and the constructor leaves it alone. allowFileDeletion
	 * is handled the same way and starts true.
	 */
	private boolean allowDragDropUpload = false;
	private boolean allowRemoteCut;
	private boolean allowPublicLinks;
	private boolean allowRemotePaste;
	private boolean allowRemoteCopy;
	private String previewUrl;
	private String[] topLevelFolders;
	private boolean allowRemoteZipping;
	private boolean allowRemoteUnzipping;
	private boolean allowFileDeletion = true;
	private boolean mandatoryPasswordForPBLinks;
	private boolean allowFileRename;
	private boolean allowNewFolderCreation;
	private String uploadMessage;
	private String usageTip;
	private boolean allowFileNote;
	private String defaultSubjectUpload;
	private String defaultSubjectDownload;
	private boolean questionBeforeDownload;
	private boolean allowSynchronization;
	private boolean allowSearching;
	private boolean allowSearchingContents;
	private boolean selectFoldersForSelectAll;
	private String csrfParamForUpload;
	/**
	 * An int rather than a boolean. It stays 0 unless set, because neither an initializer nor the
	 * constructor touches it.
	 */
	private int trialPeriodOver;
	private String uploadUrl;
	private boolean fileLockingEnabled;
	private boolean allowVersioning;
	private String uploadMessageWhenDndNotSupported;
	/**
	 * Like fileLockingEnabled and mandatoryPasswordForPBLinks, this stays false unless a setter
	 * changes it. Its accessors are isProfessional and setProfessional.
	 */
	private boolean isProfessional;
	private String downloadUrl;
	private boolean notifyCreator;
	
	/**
	 * GWT RPC needs a no-argument constructor to build this type while deserializing. Rename, new
	 * folder, public links, copy, cut, paste, zip, unzip, versioning, creator notification and
	 * folder selection on select-all start on. File notes, search, content search, synchronization
	 * and the download question start off. Search looks back 90 days. windowTitle, the URLs,
	 * usageTip, the subjects and both CSRF strings stay null.
	 */
	public ConfigParamHolder() {
		allowFileNote = false;
		allowFileRename = true;
		allowNewFolderCreation = true;
		allowPublicLinks = true;
		allowRemoteCopy = true;
		allowRemoteCut = true;
		allowRemotePaste = true;
		allowRemoteUnzipping = true;
		allowRemoteZipping = true;
		allowSearching = false;
		allowSearchingContents = false;
		allowSynchronization = false;
		
		allowVersioning = true;
		notifyCreator= true;
		
		numDaysToGoBackForSearch = 90;
		pubLinkExpIndex = 6;
		questionBeforeDownload = false;
		selectFoldersForSelectAll = true;
		uploadMessage = "Drag files here to upload or click the upload button to select one or more files.";
		uploadMessageWhenDndNotSupported = "Click the button on right to upload files";
	}
	
	public void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

	public boolean isAllowSearchingContents() {
		return allowSearchingContents;
	}

	public void setUploadMessageWhenDndNotSupported(
			String uploadMessageWhenDndNotSupported) {
		this.uploadMessageWhenDndNotSupported = uploadMessageWhenDndNotSupported;
	}

	public boolean isFileLockingEnabled() {
		return fileLockingEnabled;
	}

	public void setAllowRemoteUnzipping(boolean allowRemoteUnzipping) {
		this.allowRemoteUnzipping = allowRemoteUnzipping;
	}

	public int getPubLinkExpIndex() {
		return pubLinkExpIndex;
	}

	/**
	 * With csrfParamForUpload null or empty, uploadUrl is returned unchanged, including null if it
	 * was never set. Otherwise a decoded string and a new getCsrfToken result follow the URL, so
	 * two calls return different URLs.
	 */
	public String getUploadUrl() {
		if (csrfParamForUpload==null || csrfParamForUpload.isEmpty()) {
			return uploadUrl;
		}
		return uploadUrl + StringDecoder.decode("")+getCsrfToken();
	}

	public void setAllowRemoteZipping(boolean allowRemoteZipping) {
		this.allowRemoteZipping = allowRemoteZipping;
	}

	public boolean isQuestionBeforeDownload() {
		return questionBeforeDownload;
	}

	public void setMandatoryPasswordForPBLinks(boolean mandatoryPasswordForPBLinks) {
		this.mandatoryPasswordForPBLinks = mandatoryPasswordForPBLinks;
	}

	public void setDefaultSubjectDownload(String defaultSubjectDownload) {
		this.defaultSubjectDownload = defaultSubjectDownload;
	}

	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl;
	}

	public String[] getTopLevelFolders() {
		return topLevelFolders;
	}

	public boolean isSelectFoldersForSelectAll() {
		return selectFoldersForSelectAll;
	}

	public void setUploadUrl(String uploadUrl) {
		this.uploadUrl = uploadUrl;
	}

	public String getPreviewUrl() {
		return previewUrl;
	}

	public boolean isAllowPublicLinks() {
		return allowPublicLinks;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setTrialPeriodOver(int trialPeriodOver) {
		this.trialPeriodOver = trialPeriodOver;
	}

	public boolean isAllowSynchronization() {
		return allowSynchronization;
	}

	public boolean isAllowRemoteCut() {
		return allowRemoteCut;
	}

	public void setAllowFileNote(boolean allowFileNote) {
		this.allowFileNote = allowFileNote;
	}

	/**
	 * Joins four parts in order. First a random key. Then a 20-character random run from a decoded
	 * seed, followed by a decoded string and csrfToken. Then a number derived from that run's
	 * hash. Last comes csrfToken once more. Every call draws new random values.
	 */
	private String getCsrfToken() {
		String num = StringDecoder.decode("");
		char[] seed = num.toCharArray();
		// The long literal keeps the product in long range: a draw of 1,000,000 gives
		// 4,931,000,000, which an int multiply would overflow.
		long key = Random.nextInt(Integer.MAX_VALUE) * 4931L;
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < 20; i++ ) {
			// Random.nextInt(n) returns 0 to n - 1, so the index runs from 0 to seed.length - 2.
			// For a 10-character seed that means indices 0 to 8.
			int pnt = Random.nextInt(seed.length - 1);
			buf.append(seed[pnt]);
		}
		// Null becomes an empty string in the field itself, so neither append below prints the
		// text null.
		if (this.csrfToken == null ) this.csrfToken = "";
		buf.append(StringDecoder.decode("")).append(this.csrfToken);
		
		// hashCode is an int and may be negative. After widening by 4999L the product cannot
		// overflow, so a hash of -2 makes this part read -9998, minus sign included.
		return key + "" + buf.toString() +""+(buf.toString().hashCode() * 4999L) + "" + csrfToken;
		
	}
	
	public String getWindowTitle() {
		return windowTitle;
	}

	public void setAllowDragDropUpload(boolean allowDragDropUpload) {
		this.allowDragDropUpload = allowDragDropUpload;
	}

	public String getUsageTip() {
		return usageTip;
	}

	public void setPubLinkExpIndex(int pubLinkExpIndex) {
		this.pubLinkExpIndex = pubLinkExpIndex;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public boolean isAllowFileNote() {
		return allowFileNote;
	}

	public int getTrialPeriodOver() {
		return trialPeriodOver;
	}

	public void setNumDaysToGoBackForSearch(int numDaysToGoBackForSearch) {
		this.numDaysToGoBackForSearch = numDaysToGoBackForSearch;
	}

	public String getUploadMessage() {
		return uploadMessage;
	}

	public boolean isAllowRemoteCopy() {
		return allowRemoteCopy;
	}


	public boolean isAllowVersioning() {
		return allowVersioning;
	}

	public void setAllowFileDeletion(boolean allowFileDeletion) {
		this.allowFileDeletion = allowFileDeletion;
	}

	public int getNumDaysToGoBackForSearch() {
		return numDaysToGoBackForSearch;
	}

	public boolean isAllowDragDropUpload() {
		return allowDragDropUpload;
	}
	
	public boolean isNotifyCreator() {
		return notifyCreator;
	}

	public void setAllowFileRename(boolean allowFileRename) {
		this.allowFileRename = allowFileRename;
	}

	public void setAllowPublicLinks(boolean allowPublicLinks) {
		this.allowPublicLinks = allowPublicLinks;
	}

	/**
	 * The stored value appears twice in every token that getCsrfToken builds.
	 */
	public void setCsrfToken(String csrfToken) {
		this.csrfToken = csrfToken;
	}

	public boolean isAllowRemoteUnzipping() {
		return allowRemoteUnzipping;
	}

	public boolean isAllowRemoteZipping() {
		return allowRemoteZipping;
	}

	public void setAllowSearchingContents(boolean allowSearchingContents) {
		this.allowSearchingContents = allowSearchingContents;
	}

	public String getCsrfParamForUpload() {
		return csrfParamForUpload;
	}

	public void setCsrfParamForUpload(String csrfParamForUpload) {
		this.csrfParamForUpload = csrfParamForUpload;
	}

	public boolean isMandatoryPasswordForPBLinks() {
		return mandatoryPasswordForPBLinks;
	}

	public String getUploadMessageWhenDndNotSupported() {
		return uploadMessageWhenDndNotSupported;
	}

	public boolean isAllowNewFolderCreation() {
		return allowNewFolderCreation;
	}

	public void setAllowRemoteCut(boolean allowRemoteCut) {
		this.allowRemoteCut = allowRemoteCut;
	}

	public boolean isAllowSearching() {
		return allowSearching;
	}

	public void setAllowSynchronization(boolean allowSynchronization) {
		this.allowSynchronization = allowSynchronization;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array show through
	 * getTopLevelFolders.
	 */
	public void setTopLevelFolders(String[] topLevelFolders) {
		this.topLevelFolders = topLevelFolders;
	}

	public void setUsageTip(String usageTip) {
		this.usageTip = usageTip;
	}

	public boolean isAllowRemotePaste() {
		return allowRemotePaste;
	}

	public void setAllowSearching(boolean allowSearching) {
		this.allowSearching = allowSearching;
	}

	public boolean isAllowFileRename() {
		return allowFileRename;
	}

	public void setAllowVersioning(boolean allowVersioning) {
		this.allowVersioning = allowVersioning;
	}

	public boolean isProfessional() {
		return isProfessional;
	}

	public void setAllowNewFolderCreation(boolean allowNewFolderCreation) {
		this.allowNewFolderCreation = allowNewFolderCreation;
	}


	public void setProfessional(boolean isProfessional) {
		this.isProfessional = isProfessional;
	}

	public String getDefaultSubjectUpload() {
		return defaultSubjectUpload;
	}

	public void setSelectFoldersForSelectAll(boolean selectFoldersForSelectAll) {
		this.selectFoldersForSelectAll = selectFoldersForSelectAll;
	}

	public void setAllowRemoteCopy(boolean allowRemoteCopy) {
		this.allowRemoteCopy = allowRemoteCopy;
	}

	public void setAllowRemotePaste(boolean allowRemotePaste) {
		this.allowRemotePaste = allowRemotePaste;
	}

	public void setUploadMessage(String uploadMessage) {
		this.uploadMessage = uploadMessage;
	}

	public String getDefaultSubjectDownload() {
		return defaultSubjectDownload;
	}

	public void setNotifyCreator(boolean notifyCreator) {
		this.notifyCreator = notifyCreator;
	}

	
	public void setFileLockingEnabled(boolean fileLockingEnabled) {
		this.fileLockingEnabled = fileLockingEnabled;
	}

	public boolean isAllowFileDeletion() {
		return allowFileDeletion;
	}

	public void setQuestionBeforeDownload(boolean questionBeforeDownload) {
		this.questionBeforeDownload = questionBeforeDownload;
	}

	public void setDefaultSubjectUpload(String defaultSubjectUpload) {
		this.defaultSubjectUpload = defaultSubjectUpload;
	}
	
	

}
