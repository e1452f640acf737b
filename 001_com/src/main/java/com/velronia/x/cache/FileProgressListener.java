package com.velronia.x.cache;

import java.io.File;

public interface FileProgressListener {

	public static final int DEFAULT_MODE = 1;
	void onFile(File f, int mode);

}
