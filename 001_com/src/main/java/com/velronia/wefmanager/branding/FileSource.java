/*
 * Holds a file path, a display name and a flag that decides whether readContent reads the file at
 * the path through FileContentReader or returns a fixed string from unnamed.D. All three fields
 * stay null or false until their setters are called.
 */
package com.velronia.wefmanager.branding;

import com.velronia.wefmanager.io.FileContentReader;

import java.io.File;

/**
 * Wrapper around File which provides means to display content of the file also.
 * 
 */

public class FileSource {
	private String path;
	private String name;
	private boolean includeContent;

	public String readContent() {
		if (includeContent) {
			// A new File is built from path on every call, so path must be set beforehand, since
			// the File constructor throws NullPointerException on null.
			return new FileContentReader().read(new File(path), 1);
		} else {
			return unnamed.D.k("");
		}
	}

    public boolean isIncludeContent() {
        return includeContent;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setIncludeContent(boolean includeContent) {
        this.includeContent = includeContent;
    }

    public void setName(String name) {
        this.name = name;
    }
}
