/*
 * Holds one scan's outcome: the infected flag, error text, the scanned file and a detail string. A
 * result can carry an error while infected stays false.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

public class ScanResult {

	private boolean infected = false;
	private String error;
	private File file;
	private String detail;
	
	public void setError(String error) {
		this.error = error;
	}
	public File getFile() {
		return file;
	}
	public String getDetail() {
		return detail;
	}
	
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public String getError() {
		return error;
	}
	public boolean isInfected() {
		return infected;
	}
	public void setFile(File file) {
		this.file = file;
	}
	/**
	 * Package-private, so only classes in this package can create results.
	 */
	ScanResult() {
		// Package level access.
	}
	public void setInfected(boolean infected) {
		this.infected = infected;
	}
}
