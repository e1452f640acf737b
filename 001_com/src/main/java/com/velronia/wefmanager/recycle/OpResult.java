/*
 * Holds an operation's outcome: an int status, SUCCESS (1) or FAILURE (-1), plus an optional
 * message.
 */
package com.velronia.wefmanager.recycle;

public class OpResult {

	public static final int SUCCESS = 1;
	public static final int FAILURE = -1;

	private int status = SUCCESS;
	private String message;

	/**
	 * Supplying a message marks the result as failed; the no-argument constructor keeps SUCCESS
	 * with a null message.
	 */
	public OpResult(String message) {
		this.status = FAILURE;
		this.message = message;
	}

	public OpResult() {
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
