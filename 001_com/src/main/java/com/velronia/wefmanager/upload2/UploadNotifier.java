package com.velronia.wefmanager.upload2;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class UploadNotifier {

	private List<UploadListener> listeners = new ArrayList<UploadListener>();
	private static UploadNotifier instance = null;

	public static UploadNotifier getInstance() {
		if (instance == null)
			instance = new UploadNotifier();

		return instance;
	}

	public void notifyListeners(final HttpServletRequest request, final List<File> files, int eventCode, String path,	int zFlag, Object object, String cipher) {

		for (int i=0; i<listeners.size(); i++) {
			UploadListener listener = listeners.get(i);
			listener.onFilesUploaded(request, files, eventCode, path, zFlag, object, cipher);
		}
	}

	public void addListener(UploadListener listener) {
		listeners.add(listener);
	}

	public void notifySingleFile(final HttpServletRequest request, final File files, int eventCode, String path, int zFlag, Object object, String cipher) {
		
		List<File> cpl = new ArrayList<File>(1); cpl.add(files);

		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(eventCode).append(StringDecoder.decode("")).append(listeners.size()).toString());
		
		for (int w=0; w<listeners.size(); w++) {
			UploadListener listener = listeners.get(w);
			listener.onFilesUploaded(request, cpl, eventCode, path, zFlag, object, cipher);
		}
	}

	private UploadNotifier() {}

}
