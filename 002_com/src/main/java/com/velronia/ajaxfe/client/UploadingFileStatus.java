package com.velronia.ajaxfe.client;

import java.io.Serializable;

public class UploadingFileStatus implements Serializable {
   
	private String 		  transferredSoFar;
	private String 		  approximateSize;
	private String 		  speed;
	private String 		  timeElapsed;
	private String 		  timeRemaining;
	private String 		  percentDoneString;
	private double 		  percentDone;
	private String 		  fileName;
	private String 		  errorMsg;

	/**
	 * @return the approximateSize
	 */
	public String getApproximateSize() {
		return approximateSize;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param percentDone the percentDone to set
	 */
	public void setPercentDone(double percentDone) {
		this.percentDone = percentDone;
	}


	
	/**
	 * @return the timeRemaining
	 */
	public String getTimeRemaining() {
		return timeRemaining;
	}


	/**
	 * @param errorMsg the errorMsg to set
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * @return the timeElapsed
	 */
	public String getTimeElapsed() {
		return timeElapsed;
	}

	/**
	 * @param transferredSoFar the transferredSoFar to set
	 */
	public void setTransferredSoFar(String transferredSoFar) {
		this.transferredSoFar = transferredSoFar;
	}

	/**
	 * @param speed the speed to set
	 */
	public void setSpeed(String speed) {
		this.speed = speed;
	}

	/**
	 * @return the percentDone
	 */
	public double getPercentDone() {
		return percentDone;
	}

	/**
	 * @return the percentDoneString
	 */
	public String getPercentDoneString() {
		return percentDoneString;
	}

	/**
	 * @return the speed
	 */
	public String getSpeed() {
		return speed;
	}

	/**
	 * @param approximateSize the approximateSize to set
	 */
	public void setApproximateSize(String approximateSize) {
		this.approximateSize = approximateSize;
	}

	/**
	 * @param percentDoneString the percentDoneString to set
	 */
	public void setPercentDoneString(String percentDoneString) {
		this.percentDoneString = percentDoneString;
	}

	/**
	 * @return the transferredSoFar
	 */
	public String getTransferredSoFar() {
		return transferredSoFar;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @param timeRemaining the timeRemaining to set
	 */
	public void setTimeRemaining(String timeRemaining) {
		this.timeRemaining = timeRemaining;
	}

	/**
	 * @param timeElapsed the timeElapsed to set
	 */
	public void setTimeElapsed(String timeElapsed) {
		this.timeElapsed = timeElapsed;
	}

	/**
	 * @return the errorMsg
	 */
	public String getErrorMsg() {
		return errorMsg;
	}



}
