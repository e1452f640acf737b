package com.velronia.commons.net.mail;

import java.io.File;

/**
 * A file together with the name it should have.
 *
 */
public class Attachment {
	private String name;

	private File file;

	public void setName(String name) {
		this.name = name;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getName() {
		return name;
	}
}
