/*
 * Carries a recycle-bin outcome: the no-argument constructor means STATUS_OK with a null message,
 * and the message constructor means STATUS_ERROR.
 */
package com.velronia.wefmanager.recycler;

public class RecycleResult {

	public static final int STATUS_OK	= 1;
	public static final int STATUS_ERROR = -1;

	private int status;
	private String message;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public RecycleResult(String message) {
		status = STATUS_ERROR;
		this.message = message;
	}

	public RecycleResult() {
		status = STATUS_OK;
	}
}
