package com.velronia.fileupload;

/**
 * Results might have to be sent to a handler after uploading
 * Implement this interface for that
 */
public interface ResultListener {
	public  void onResult(String xml);
}
