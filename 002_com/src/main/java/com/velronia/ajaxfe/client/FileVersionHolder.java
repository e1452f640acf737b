/*
 * A serializable carrier for one file's versions: its name, whether it is encrypted, the
 * VersionedFile array and a separate count. The count is not derived from the array.
 * FileVersionDialog reads getTotalFiles() entries from getFiles(), so callers must keep the two
 * consistent.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class FileVersionHolder implements Serializable{
	private int totalFiles;
	private String fileName;
	private boolean encrypted;
	private VersionedFile []files;

	public void setTotalFiles( int totalFiles ){ this.totalFiles = totalFiles; }
	public void setEncrypted( boolean encrypted ){ this.encrypted = encrypted; }
	public void setFiles ( VersionedFile []files ) { this.files = files; }
	public int getTotalFiles(){ return this.totalFiles; }
	public void setFileName( String fileName ){ this.fileName = fileName; }
	public boolean isEncrypted(){ return this.encrypted; }
	public VersionedFile[] getFiles() { return this.files; }
	public String getFileName() { return this.fileName; }
}
