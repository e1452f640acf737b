package com.velronia.x.cache;

public interface ProgressListener {

	public void onProgress(long offset, long total);

}
