/*
 * Defines the contract for codecs that read and write files carrying a map of string headers,
 * along with the shared header names and integer format codes. readHeaders parses a header map
 * from a stream, and readHeaderFile and readHeader read one from a file. writeFile stores a file
 * together with its headers, compressed or not, and returns a long. The format codes run
 * consecutively from 100 (PLAIN) to 105 (STORED).
 */
package com.velronia.commons.interfaces;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public interface FileCodec {

	public static final String		HEADER_FULL_PATH			= "X-FullPath";
	public static final String		HEADER_COMPRESSED			= "X-Compressed";
	public static final String		HEADER_ORIGINAL_SIZE 		= "X-OriginalSize";
	public static final String		HEADER_ORIGINAL_LMD 		= "X-OriginalLMD";
	public static final int PLAIN = 100;
	public static final int CHUNKED = 101;
	public static final int ENCRYPTED = 102;
	public static final int GZIPPED = 103;
	public static final int DEFLATED = 104;
	public static final int STORED = 105;

	public Map<String, String>	readHeaders(InputStream is) throws VelroniaException;
	public String				generateFileName(File f);
	
	public Map<String, String>	readHeaderFile(File f) throws VelroniaException;
	public Map<String, String>	readHeader(File f) throws VelroniaException;
	public long					writeFile(File toWrite, Map<String, String> headers, File file, boolean compress) throws VelroniaException;

}
