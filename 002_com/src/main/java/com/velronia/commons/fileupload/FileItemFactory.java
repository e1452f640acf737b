/*
 * Supplies the FileItem for each part. MultipartUtils calls createFileItem once for every part it
 * parses.
 */
package com.velronia.commons.fileupload;

/**
 * Creates the {@link FileItem} that holds each part of an upload.
 */
public interface FileItemFactory {

	FileItem createFileItem(String fieldName, String contentType, boolean isFormField, String fileName);
}
