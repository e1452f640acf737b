package com.velronia.commons.service;

import java.io.File;

/**
 * Told by LocalDnsResolver of the files it reads, so that they can be tracked.
 */
public interface FileWatcher {

	void track(File file, int count);
}
