/*
 * Holds a name string and a File, each stored and returned unchanged; both start null.
 */
package com.velronia.mail.test;

import java.io.File;

public class NamedFileRef {

	private File file;
	private String name;


	public File getFile() {
		return file;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFile(File file) {
		this.file = file;
	}

}
