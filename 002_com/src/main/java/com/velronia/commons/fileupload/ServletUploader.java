/*
 * Parses servlet multipart requests through the MultipartUtils base class while keeping its
 * settings in a DefaultFileItemFactory. The file-path and file-size-max accessors read and write
 * the factory's repository and size threshold, and parseRequest applies all three settings before
 * delegating to the single-argument parseRequest.
 */
package com.velronia.commons.fileupload;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ServletUploader extends MultipartUtils {

	private DefaultFileItemFactory config;

	@Override
	public FileItemFactory getConfig() {
		return config;
	}

	public List<FileItem> parseRequest(HttpServletRequest request, int sizeMax,
			long sizeThreshold, String repository) throws FileUploadException {

		// sizeMax becomes the factory's size threshold and sizeThreshold goes to setSizeMax, so
		// the arguments are crossed relative to their names.
		setFileSizeMax(sizeMax);
		setSizeMax(sizeThreshold);
		setFilePath(repository);
		return parseRequest(request);
	}

	@Override
	public void setConfig(FileItemFactory config) {
		// The cast throws ClassCastException for any FileItemFactory that is not a
		// DefaultFileItemFactory.
		this.config = (DefaultFileItemFactory)config;
	}

	public String getFilePath() {
		return config.getRepository().getPath();
	}

	public void setFilePath(String filePath) {
		config.setRepository(new File(filePath));
	}

	public int getFileSizeMax() {
		return config.getSizeThreshold();
	}

	public void setFileSizeMax(int fileSizeMax) {
		config.setSizeThreshold(fileSizeMax);
	}

	public ServletUploader() {
		config = new DefaultFileItemFactory();
	}

	public ServletUploader(DefaultFileItemFactory factory) {
		config = factory;
	}
}
