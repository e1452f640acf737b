package com.velronia.wefmanager.client;

/**
 * Validates the password given to us by the user...
 */
public interface CredentialValidator {
	public int validateCredentials ( AuthTicket at );
}
