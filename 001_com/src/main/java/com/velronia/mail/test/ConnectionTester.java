package com.velronia.mail.test;

import com.velronia.commons.exception.VelroniaException;

public interface ConnectionTester {
	/**
	 * Tries connecting to a mail server.
	 * 
	 * @param host
	 *          Mail relay/host
	 * @param username
	 *          Username
	 * @param password
	 *          Password
	 * @param folder
	 *          Folder to check connectivity against
	 * @param outlookPath
	 *          Path used for the connection
	 * @param debug
	 *          true for debug output
	 * @return true if the connection succeeds
	 * @throws VelroniaException
	 */

	boolean checkConnection(String host, String username, String password, String folder, String outlookPath, boolean debug) throws VelroniaException;
}
