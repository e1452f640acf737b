/*
 * Mutable outcome of one provider scan: infected marks a detection, report carries scanner output,
 * and providers put error text in virusName. The package-private constructor limits creation to
 * this package.
 */
package com.velronia.wefmanager.antivirus;

import java.io.File;

public class ScanResult {
	private boolean infected = false;
	private File file;
	private String virusName;
	private String report;

	public boolean isInfected() {
		return infected;
	}
	public String getVirusName() {
		return virusName;
	}

	public String getReport() {
		return report;
	}
	public void setInfected(boolean infected) {
		this.infected = infected;
	}
	ScanResult() {
	}

	public File getFile() {
		return file;
	}
	public void setReport(String report) {
		this.report = report;
	}
	public void setVirusName(String virusName) {
		this.virusName = virusName;
	}
	public void setFile(File f) {
		this.file = f;
	}

}
