package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.FileUploadStatus;
import com.velronia.commons.fileupload.MultipartStream;
import com.velronia.commons.fileupload.UploadProgressRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.model.FileInfo;
import com.velronia.sradef.servlet.helper.RequestHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Base of the handlers that receive files: reads a multipart request, saves each file part where
 * {@link #createUploadFile} says, keeps the form fields, and reports the progress in the
 * {@link UploadProgressRegistry} of the session.
 */
public class FileUpload extends RequestHelper {

	@Override
	public boolean handle() {
		return false;
	}

	/**
	 * @param onDisk true for the folder on disk, false for its URL
	 * @return where the files of the item are uploaded for the site of the request
	 */
	public String getUploadPath(String itemName, boolean onDisk, HttpServletRequest request) {
		if (onDisk) {
			return getUploadPathForAnySite(itemName, request.getServerName());
		}
		return StaticConfig.getInstance().getImagesFolder(false) + "/" + (itemName.length() == 0 ? "" : itemName + "/");
	}

	/**
	 * @return the folder on disk where the files of the item are uploaded for the given site
	 */
	public String getUploadPathForAnySite(String itemName, String siteName) {
		File dir = new File(StaticConfig.getInstance().getImagesFolder(true));
		if (StaticConfig.getInstance().isHostBased()) {
			dir = new File(dir, siteName);
		}
		return new File(dir, itemName).getAbsolutePath() + File.separator;
	}

	/**
	 * @return the file name with the current time added before its extension
	 */
	public static String getRenamedFileSuffix(String fileName) {
		String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		int dot = fileName.lastIndexOf('.');
		if (dot <= 0) {
			return fileName + "_" + stamp;
		}
		return fileName.substring(0, dot) + "_" + stamp + fileName.substring(dot);
	}

	/**
	 * Where an uploaded file is saved. A name starting with "__" tells that it is refused; the reason is
	 * appended to contentType.
	 */
	protected File createUploadFile(String destination, String fileName, String alternateDestination, StringBuffer contentType) {
		return new File(destination, fileName);
	}

	/**
	 * Called once a file has been saved.
	 */
	protected void fileUploadCompleted(File uploadedFile) {
	}

	protected List<FileInfo> uploadFiles(HttpServletRequest request, String alternateDestination, String fullFileName, String destination) throws VelroniaException {
		return uploadFiles(request, alternateDestination, fullFileName, destination, new HashMap<String, String>());
	}

	/**
	 * Saves the files of a multipart request.
	 *
	 * @param fullFileName when not empty, the name each file is saved under
	 * @param params receives the form fields of the request
	 * @return the files received, refused ones included
	 */
	protected List<FileInfo> uploadFiles(HttpServletRequest request, String alternateDestination, String fullFileName, String destination, Map<String, String> params) throws VelroniaException {
		List<FileInfo> files = new ArrayList<FileInfo>();
		String type = request.getContentType();
		int at = type == null ? -1 : type.indexOf("boundary=");
		if (at < 0) {
			throw new VelroniaException("multipart/form-data expected");
		}
		Object max = request.getAttribute("max.upload.size.in.bytes");
		if (max instanceof Long && (Long) max > 0 && request.getContentLengthLong() > (Long) max) {
			throw new VelroniaException("upload larger than " + max);
		}
		byte[] boundary = type.substring(at + 9).replace("\"", "").trim().getBytes(StandardCharsets.ISO_8859_1);

		String sessionId = request.getSession().getId();
		FileUploadStatus status = new FileUploadStatus(false);
		status.setSessionId(sessionId);
		status.setTotalBytes(request.getContentLengthLong());
		UploadProgressRegistry.getInstance().add(status);
		new File(destination).mkdirs();
		try {
			// the stream starts with the boundary itself: a leading CRLF lets the preamble be skipped as a body
			MultipartStream in = new MultipartStream(new SequenceInputStream(new ByteArrayInputStream("\r\n".getBytes(StandardCharsets.ISO_8859_1)), request.getInputStream()), boundary);
			in.setHeaderEncoding("UTF-8");
			in.discardBodyData();
			boolean more = in.readBoundary();
			while (more) {
				String headers = in.readHeader();
				String field = headerValue(headers, "name");
				String fileName = headerValue(headers, "filename");
				if (fileName == null) {
					ByteArrayOutputStream value = new ByteArrayOutputStream();
					in.readBodyData(value, new FileUploadStatus(false));
					params.put(field, value.toString("UTF-8"));
				} else if (fileName.length() == 0) {
					in.discardBodyData();
				} else {
					fileName = new File(fileName.replace('\\', '/')).getName();
					if (fullFileName != null && fullFileName.length() > 0) {
						fileName = fullFileName;
					}
					status.setFileName(fileName);
					StringBuffer reason = new StringBuffer();
					File target = createUploadFile(destination, fileName, alternateDestination, reason);
					FileInfo info = new FileInfo(target.getPath());
					if (target.getName().startsWith("__")) {
						in.discardBodyData();
						info.setTitle(reason.toString());
					} else {
						OutputStream out = new FileOutputStream(target);
						try {
							in.readBodyData(out, status);
						} finally {
							out.close();
						}
						info.setFileSize(target.length());
						info.setTitle(status.getComment() == null ? params.get("comment") : status.getComment());
						fileUploadCompleted(target);
					}
					files.add(info);
				}
				more = in.readBoundary();
			}
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage());
			throw new VelroniaException(e.getMessage(), e);
		} finally {
			status.setState(FileUploadStatus.FileUploadState.done);
		}
		return files;
	}

	/**
	 * @return the value of the attribute of the Content-Disposition header, or null when absent
	 */
	private static String headerValue(String headers, String attribute) {
		for (String line : headers.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(attribute + "=")) {
					return part.substring(attribute.length() + 1).replace("\"", "");
				}
			}
		}
		return null;
	}
}
