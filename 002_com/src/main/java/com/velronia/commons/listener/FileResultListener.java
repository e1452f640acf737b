/*
 * Callback that receives each processed file together with an int code for the operation done on
 * it.
 */
package com.velronia.commons.listener;

import java.io.File;

public interface FileResultListener {

	public void onFileProcessed(File file, int operation);

}
