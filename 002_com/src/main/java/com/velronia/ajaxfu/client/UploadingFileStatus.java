/*
 * A serializable snapshot of one upload's progress, filled in by the server's status method and
 * returned to the browser. All of its values are text that the server has already formatted,
 * except the numeric percentDone.
 */
package com.velronia.ajaxfu.client;

import java.io.Serializable;

/**
 * It implements Serializable and keeps the implicit no-argument constructor, which GWT RPC needs
 * to carry it to the client.
 */
public class UploadingFileStatus implements Serializable {

	private String fileName;
	/**
	 * The raw value from the registry; percentDoneString holds its formatted form.
	 */
	private double percentDone;
	private String percentDoneString;
	private String transferredSoFar;
	private String approximateSize;
	private String speed;
	private String timeRemaining;
	private String timeElapsed;


	public double getPercentDone() {
		return percentDone;
	}

	public void setTransferredSoFar(String transferedSofar) {
		this.transferredSoFar = transferedSofar;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setPercentDone(double percentDone) {
		this.percentDone = percentDone;
	}

	public String getSpeed() {
		return speed;
	}

	public String getApproximateSize() {
		return approximateSize;
	}

	public String getTransferredSoFar() {
		return transferredSoFar;
	}

	public String getPercentDoneString() {
		return percentDoneString;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	public void setTimeElapsed(String timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

	public void setPercentDoneString(String percentDoneString) {
		this.percentDoneString = percentDoneString;
	}

	public String getFileName() {
		return fileName;
	}

	public String getTimeElapsed() {
		return timeElapsed;
	}

	public void setApproximateSize(String approximateSize) {
		this.approximateSize = approximateSize;
	}

	public String getTimeRemaining() {
		return timeRemaining;
	}

}
