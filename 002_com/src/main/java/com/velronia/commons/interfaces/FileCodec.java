package com.velronia.commons.interfaces;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Writes a file behind a header of attributes, and reads the header back (see
 * {@link com.velronia.commons.codec.FileHeaderCodec}).
 */
public interface FileCodec {

	Map<String, String> readHeader(File source) throws VelroniaException;

	Map<String, String> readHeaders(InputStream in) throws VelroniaException;

	Map<String, String> readHeaderFile(File source) throws VelroniaException;

	String generateFileName(File source);

	long writeFile(File source, Map<String, String> attributes, File dest, boolean compress) throws VelroniaException;
}
