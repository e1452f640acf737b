/*
 * A mutable holder that pairs a name string with a File; both start null and are stored as given.
 */
package com.velronia.mail.test;

import java.io.File;

public class FileEntry {

	public void setFile(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}

	private String name;
	private File file;

	public void setName(String name) {
		this.name = name;
	}

}
