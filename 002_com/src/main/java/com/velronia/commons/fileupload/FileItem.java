package com.velronia.commons.fileupload;

/**
 * One field or file of a multipart/form-data request, as commons-fileupload parses it.
 */
public interface FileItem extends org.apache.commons.fileupload.FileItem {
}
