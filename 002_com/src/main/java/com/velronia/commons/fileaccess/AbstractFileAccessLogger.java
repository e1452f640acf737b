/*
 * Turns each FileAccessRecord into one delimited text line and passes it to the logger that a
 * subclass supplies. Subclasses provide only the listener name and the logger. onFileAccess fixes
 * the field order, escape keeps the separator out of free-text fields, and eventCode turns the
 * event into a short code. The separator and its replacement character come from system
 * properties, which are read once when the class loads.
 */
package com.velronia.commons.fileaccess;

import com.velronia.commons.util.logging.VelroniaLogger;

/**
 * An abstract implementation of the FileAccessListener. 
 * This implementation writes records using a Velronia Logger.
 * 
 */
public abstract class AbstractFileAccessLogger implements FileAccessListener {

	@Override
	public abstract String getListenerName();

	protected abstract VelroniaLogger getLogger();
	/**
	 * Only the first character of the property value is used, and "|" is the default.
	 */
	public static final char SEPARATOR =System.getProperty(unnamed.M.B(""),"|").charAt(0);
	public static final char REPLACEMENT_CHAR =System.getProperty(unnamed.M.B(""),unnamed.M.B("")).charAt(0);
	
	public static final String ZIP_CODE = "";
	public static final String UNZIP_CODE = "";
	public static final String NEW_FOLDER_CODE = "";
	public static final String PB_DOWNLOAD_CODE = "";
	
	
	
	@Override
	public void onFileAccess(FileAccessRecord far) {
		StringBuffer sbr = new StringBuffer();
		String targetFolder = far.getTargetFolder();
		String targetName = far.getTargetName();
		String targetType = far.getTypeCode();
		String sourceFolder = far.getSourceFolder();
		String sourceName = far.getSourceName();
		// The fields, in order, are format version, time in milliseconds, type code, location,
		// event code, user, session, client address, source folder and name, target folder and
		// name, and extra info. Only the free-text fields go through escape, because the folder
		// and name getters already give "-" for missing files.
		sbr.append(far.formatVersion).append(SEPARATOR);
		sbr.append(System.currentTimeMillis()).append(SEPARATOR);
		sbr.append(targetType).append(SEPARATOR);
		sbr.append(escape(far.location)).append(SEPARATOR);
		sbr.append(eventCode((far.event))).append(SEPARATOR);
		sbr.append(escape(far.userName)).append(SEPARATOR);
		sbr.append(escape(far.sessionId)).append(SEPARATOR);
		sbr.append(escape(far.clientAddress)).append(SEPARATOR);
		sbr.append(escape(sourceFolder)).append(SEPARATOR);
		sbr.append(escape(sourceName)).append(SEPARATOR);
		sbr.append(escape(targetFolder)).append(SEPARATOR);
		sbr.append(escape(targetName)).append(SEPARATOR);
		sbr.append(escape(far.extraInfo));
		getLogger().log(sbr.toString());
	}

	/**
	 * Null becomes "-", and each separator is swapped for the replacement character. With the
	 * default separator, "a|b" becomes a, then the replacement character, then b, so the field
	 * adds no extra split.
	 */
	protected String escape( String in) {
		if ( in == null) return "-";
		if (in.indexOf(SEPARATOR) == -1) return in;
		return in.replace(SEPARATOR,REPLACEMENT_CHAR);
	}
	
	

	public static final String READ_CODE = "READ";
	public static final String WRITE_CODE = "WRTE";
	public static final String DELETE_CODE = "DELE";
	public static final String PASTE_CODE = "PSTE";
	public static final String RENAME_CODE = "RNME";
	public static final String COPY_CODE = "COPY";
	public static final String PBUP_CODE = "PBUP";
	public static final String UNKNOWN_CODE = "UNKN";

	/**
	 * Events are compared by identity, and any event not listed here, null included, maps to UNKN.
	 */
	public static String eventCode(FileAccessEvent event){
		if ( event == FileAccessEvent.faRead ) return READ_CODE;
		if ( event == FileAccessEvent.faCopy ) return COPY_CODE;
		if ( event == FileAccessEvent.faDelete ) return DELETE_CODE;
		if ( event == FileAccessEvent.faPaste ) return PASTE_CODE;
		if ( event == FileAccessEvent.faWrite ) return WRITE_CODE;
		if ( event == FileAccessEvent.faZip ) return ZIP_CODE;
		if ( event == FileAccessEvent.faUnzip) return UNZIP_CODE;
		if ( event == FileAccessEvent.faRename) return RENAME_CODE;
		if ( event == FileAccessEvent.faNewFolder ) return NEW_FOLDER_CODE;
		if ( event == FileAccessEvent.faPbUpload ) return PBUP_CODE;
		if ( event == FileAccessEvent.faPbDownload ) return PB_DOWNLOAD_CODE;
		return UNKNOWN_CODE;
	}

}
