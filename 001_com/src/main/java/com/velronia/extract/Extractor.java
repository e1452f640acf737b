/*
 * Declares the operations an extraction plugin provides. ExtractorFactory creates each
 * implementation by reflection and calls open with a stream of a configuration file before
 * returning it; when open throws, the factory returns null instead.
 */
package com.velronia.extract;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface Extractor {
	public boolean extract(InputStream input, StringBuffer message, boolean restart) throws VelroniaException;
	public List<String> splitLines(byte[] b);
	public List<String> parseLines(byte[] b);
	public void open(InputStream input) throws VelroniaException;
	public boolean extractAll(File dest, InputStream in, List<File> fileNames, String mode) throws VelroniaException;
	public boolean writeTo(InputStream in, OutputStream out) throws VelroniaException;
	public boolean extractToFile(InputStream in, StringBuffer message, File dest) throws VelroniaException;
}
