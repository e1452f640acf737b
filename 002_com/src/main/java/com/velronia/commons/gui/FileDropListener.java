/*
 * Callback that receives each file dropped on a tree, with its position in the batch.
 */
package com.velronia.commons.gui;

import java.io.File;

public interface FileDropListener {
	public void fileDroppedFromExplorer(Object source, File file, int totalFiles, int processedFiles);
}
