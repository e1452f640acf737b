/*
 * Describes an image file by its path and reads its width, height and byte size lazily, the first
 * time any of them is asked for. Each of the three fields starts at NOT_LOADED, and a getter that
 * finds that value calls loadMetadata, which replaces it with a real value or with one of the
 * negative status codes. The text getters and describeDimensions go through those getters, so
 * calling them is enough to trigger the read. The setters store values directly and bypass
 * loading.
 */
package com.velronia.sradef.model;

import com.velronia.logging.Logger2;
import com.velronia.util.FileUtils;
import com.velronia.common.util.ImageHeaderReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ImageFile {
	private String path;
	private String format;
	private int width = -2; // Initialize to NOT_LOADED
	private int height = -2; // Initialize to NOT_LOADED
	private long fileSize = -2; // Initialize to NOT_LOADED
	
	/**
	 * These status codes share the fields that hold real sizes, and all of them are negative, so
	 * any value of zero or more is a measured result.
	 */
	public static final int ERROR = -1;
	public static final int NOT_SUPPORTED = -4;
	public static final int NOT_LOADED = -2;
	public static final int NOT_FOUND = -3;
	
	private String caption;
	
	public String getWidthText() {
		// getWidth() runs first and may load metadata, so the later comparisons read the updated
		// field; every status except ERROR maps to the same text.
		if (getWidth() == NOT_SUPPORTED || width == NOT_FOUND || width == NOT_LOADED) {
			return unnamed.D.k("");		// Not supported
		} else if (width == ERROR ) {
			return unnamed.D.k("");		// Error
		} else {
			return width + unnamed.D.k("");
		}
	}

	public String getFileSizeText() {
		
		// Get metadata, if needed
		if (fileSize == NOT_LOADED) {
			loadMetadata();
		}
		
		// Each status code maps to a fixed text, and only a real byte count is passed to
		// FileUtils.readableSize.
		if (fileSize == NOT_SUPPORTED || fileSize == NOT_FOUND || fileSize == NOT_LOADED) {
			return unnamed.D.k("");		// Not supported
		} else if (fileSize == ERROR ) {
			return unnamed.D.k("");		// Error
		} else {
			return FileUtils.readableSize( fileSize );
		}
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFormat() {
		return format;
	}

	public int getHeight() {
		
		// Get metadata, if needed
		if (height == NOT_LOADED) {
			loadMetadata();
		}
		
		return height;
	}

	public String getHeightText() {
		// Same pattern as getWidthText: getHeight() loads first, then the field is compared
		// against the status codes.
		if (getHeight() == NOT_SUPPORTED || height == NOT_FOUND || height == NOT_LOADED) {
			return unnamed.D.k("");		// Not supported
		} else if (height == ERROR ) {
			return unnamed.D.k("");		// Error
		} else {
			return height + unnamed.D.k("");
		}
	}

	public String getPath() {
		return path;
	}

	public String getCaption() {
		return caption;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String describeDimensions(int maxSize) {
		int width = getWidth();
		int height = getHeight();
		// A status code or a zero side returns an empty string before any arithmetic is done.
		if (width <= 0 || height <= 0) {
			return "";
		}

		String sRet = unnamed.D.k("") + width + unnamed.D.k("") + height + unnamed.D.k("");
		// A non-positive maxSize turns scaling off; otherwise maxSize is compared with the pixel
		// area, width times height.
		if (maxSize <= 0) {
			return sRet;
		} else if ((width * height) < maxSize) {		
			return sRet;
		} else {
			// Image must be displayed smaller than the above values. 
			double ratio = ((double) (width * height)) / ((double) maxSize);
			// Each side is divided by the area ratio. For example, 400 by 300 with maxSize 60000
			// gives an area of 120000, a ratio of 2.0, and a result of 200 by 150.
			return unnamed.D.k("") + (int) (width / ratio) + unnamed.D.k("") + (int) (height / ratio) + unnamed.D.k("");
		}
	}

	public ImageFile(String path) {
		this.path = path;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public String getFileName() {
		return new File(path).getName();
	}
	
	public long getFileSize() {
		// Get metadata, if needed
		if (fileSize == NOT_LOADED) {
			loadMetadata();
		}
		
		return this.fileSize;
	}

	public int getWidth() {
		
		// Get metadata, if needed
		if (width == NOT_LOADED) {
			loadMetadata();
		}

		return this.width;
	}
	
	/**
	 * A missing file sets all three fields to NOT_FOUND. A name whose lowercased ending matches
	 * none of the five accepted suffixes gets NOT_SUPPORTED sizes but keeps its real byte length.
	 */
	private void loadMetadata() {
		File file = new File(path);
		if (!file.exists()) {
			width = NOT_FOUND;
			height = NOT_FOUND;
			fileSize = NOT_FOUND;
			return;
		}
		if (!file.getName().toLowerCase().endsWith(unnamed.D.k(""))
			&& !file.getName().toLowerCase().endsWith(unnamed.D.k(""))
			&& !file.getName().toLowerCase().endsWith(unnamed.D.k(""))
			&& !file.getName().toLowerCase().endsWith(unnamed.D.k(""))
			&& !file.getName().toLowerCase().endsWith(unnamed.D.k(""))) {
			width = NOT_SUPPORTED;
			height = NOT_SUPPORTED;
			fileSize = file.length();
			return;
		}
		// If the header reader reports the image as invalid, the fields keep NOT_LOADED, so the
		// next getter call reads the file again.
		ImageHeaderReader jpegcrop = new ImageHeaderReader();
		FileInputStream fis;
		try {
			fis = new FileInputStream( file );
			jpegcrop.read(fis);
			if (jpegcrop.isValid()) {
				this.width = jpegcrop.getWidth();
				this.height = jpegcrop.getHeight();
				this.fileSize = file.length();
			}			
			fis.close();
		} catch (FileNotFoundException fnfe) {
			Logger2.log( 30000, this, unnamed.D.k("") + path + unnamed.D.k("") + fnfe.getMessage());
			// Both catch branches log the path and message, then set all three fields to ERROR, so
			// later getters do not retry the read.
			this.width = ERROR;
			this.height = ERROR;
			this.fileSize = ERROR;
		} catch (Exception e) {
			Logger2.log( 40000,  this, unnamed.D.k("") + path  + unnamed.D.k("") + e.getMessage() );
			this.width = ERROR;
			this.height = ERROR;
			this.fileSize = ERROR;
		}
	}
}
