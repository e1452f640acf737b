/*
 * Adapts commons-fileupload's DiskFileItem to this package's FileItem interface. All storage
 * behaviour comes from DiskFileItem, and every constructor argument is passed to it unchanged,
 * including the size threshold and the repository directory.
 */
package com.velronia.commons.fileupload;

import java.io.File;

import org.apache.commons.fileupload.disk.DiskFileItem;

/**
 * A {@link FileItem} kept in memory up to the size threshold and in a file of the repository above it.
 */
public class DefaultFileItem extends DiskFileItem implements FileItem {

	private static final long serialVersionUID = 1L;

	public DefaultFileItem(String fieldName, String contentType, boolean isFormField, String fileName,
			int sizeThreshold, File repository) {
		super(fieldName, contentType, isFormField, fileName, sizeThreshold, repository);
	}
}
