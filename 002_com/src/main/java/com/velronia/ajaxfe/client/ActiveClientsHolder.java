/*
 * Serializable carrier of an array of active client strings, a success flag and an error message,
 * with plain getters and setters and no checks.
 */
package com.velronia.ajaxfe.client;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ActiveClientsHolder implements Serializable {
	
	/**
	 * The getter returns the same array reference the setter stored; no copy is made.
	 */
	private String[] activeClients;
	private boolean success;
	private String errorMessage;
	
	
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}


	public String[] getActiveClients() {
		return activeClients;
	}


	public void setSuccess(boolean success) {
		this.success = success;
	}


	public void setActiveClients(String[] activeClients) {
		this.activeClients = activeClients;
	}


	public String getErrorMessage() {
		return errorMessage;
	}


	public boolean isSuccess() {
		return success;
	}

	
}
