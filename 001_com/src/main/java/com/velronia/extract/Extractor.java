package com.velronia.extract;

import com.velronia.config.ProcessingException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface Extractor {
	public boolean extract(InputStream input, StringBuffer message, boolean restart) throws ProcessingException;
	public List<String> splitLines(byte[] b);
	public List<String> parseLines(byte[] b);
	public void open(InputStream input) throws ProcessingException;
	public boolean extractAll(File dest, InputStream in, List<File> fileNames, String mode) throws ProcessingException;
	public boolean writeTo(InputStream in, OutputStream out) throws ProcessingException;
	public boolean extractToFile(InputStream in, StringBuffer message, File dest) throws ProcessingException;
}
