package com.velronia.x.cache;

import java.io.File;

public interface FileValidator {

	boolean shouldReplace(File file, long expectedSize, long actualSize, int responseCode, boolean isDir);

}
