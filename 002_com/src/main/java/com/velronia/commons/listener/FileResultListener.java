package com.velronia.commons.listener;

import java.io.File;

/**
 * Told the result code of each file a batch operation has processed.
 */
public interface FileResultListener {

	void onFileProcessed(File file, int code);
}
