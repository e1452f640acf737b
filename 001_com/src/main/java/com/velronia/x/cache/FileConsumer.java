package com.velronia.x.cache;

import java.io.File;

public interface FileConsumer {

	public void onFile(File file, int operation);

}
