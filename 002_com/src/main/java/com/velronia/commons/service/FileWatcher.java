/*
 * Registers a file for tracking in a numbered mode; DEFAULT_MODE is 1.
 */
package com.velronia.commons.service;

import java.io.File;

public interface FileWatcher {

	public static final int DEFAULT_MODE = 1;
	void track(File f, int mode);

}
