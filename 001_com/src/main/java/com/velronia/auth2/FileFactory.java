/*
 * Subclasses decide which File a caller receives from createFile.
 */
package com.velronia.auth2;

import java.io.File;

/**
 * Makes the file that a log of events is written to.
 */
public abstract class FileFactory {

	public abstract File createFile();
}
