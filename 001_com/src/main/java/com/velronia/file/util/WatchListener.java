package com.velronia.file.util;

import java.nio.file.Path;

public interface WatchListener {
	
	public void onFileEvent(Path path, WatchEventKind event) ;
	
}
