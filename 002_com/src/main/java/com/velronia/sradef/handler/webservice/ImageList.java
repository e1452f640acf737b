/*
 * Lists the images in the request's upload folder as XML. The code builds a FileInfo for each file
 * matching three include patterns, stores a path in its content type made from the non-absolute
 * upload path plus the file name, and prints that value with height, width and size. A missing
 * folder ends the output early after the header lines.
 */
package com.velronia.sradef.handler.webservice;

import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.handler.FileListDisplayer;
import com.velronia.sradef.handler.FileUpload;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.model.FileInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;

import unnamed.StringDecoder;

public class ImageList extends FileListDisplayer {

	/**
	 * When the folder is missing, a single decoded line is printed and the method returns, so the
	 * closing line at the end is not written.
	 */
	protected void displayImageList(PrintWriter out, String siteName) {
		String uploadPath;
		out.println(StringDecoder.decode(""));
		out.println("");
		out.println(StringDecoder.decode(""));
		uploadPath = new FileUpload().getUploadPath("", true, request);
		List imageList = new ArrayList(10);
		File uploadFolder = new File(uploadPath);
		if (uploadFolder.exists() == false) {
			out.println(StringDecoder.decode(""));
			return;
		}
		FileNameFilter filenameFilter = new FileNameFilter();
		filenameFilter.addIncludePattern(StringDecoder.decode(""));
		filenameFilter.addIncludePattern(StringDecoder.decode(""));
		filenameFilter.addIncludePattern(StringDecoder.decode(""));
		// Only files matching one of the three decoded include patterns are listed.
		File[] glif_filelist = uploadFolder.listFiles(filenameFilter);
		for (int i = 0; i < glif_filelist.length; i++) {
			File imageFile = glif_filelist[i];
			FileInfo fileInfo = new FileInfo(imageFile.getAbsolutePath());
			// The content-type field is reused to hold the path built from getUploadPath with
			// false plus the file name, and that path is what gets printed.
			fileInfo.setContentType(new StringBuilder(
					String.valueOf(new FileUpload().getUploadPath("", false, request)))
					.append(imageFile.getName()).toString());
			imageList.add(fileInfo);
		}
		// Each image prints four fields in this order: path, height, width and file size, each
		// wrapped in decoded tags.
		for (int i = 0; i < imageList.size(); i++) {
			out.println(StringDecoder.decode(""));
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(((FileInfo) imageList.get(i)).getContentType())
					.append(StringDecoder.decode("")).toString());
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(((FileInfo) imageList.get(i)).getHeight())
					.append(StringDecoder.decode("")).toString());
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(((FileInfo) imageList.get(i)).getWidth())
					.append(StringDecoder.decode("")).toString());
			out.println(new StringBuilder(StringDecoder.decode(""))
					.append(((FileInfo) imageList.get(i)).getFileSize())
					.append(StringDecoder.decode("")).toString());
			out.println(StringDecoder.decode(""));
		}

		out.println(StringDecoder.decode(""));
	}

	protected void displayImageList(String siteName) {
		response.setContentType(StringDecoder.decode(""));
		try {
			ServletOutputStream outputStream = response.getOutputStream();
			PrintWriter out;
			displayImageList(out = new PrintWriter(outputStream), siteName);
			out.flush();
		} catch (IOException ioException) {
			LoggingFW.log(40000, this, ioException.getMessage());
		}
	}

	/**
	 * Returns false, where the other handlers here return true.
	 */
	@Override
	public boolean handle() {
		String siteName = SiteManager.getInstance().getSiteName(request);
		displayImageList(siteName);
		return false;
	}

}
