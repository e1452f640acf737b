/*
 * A callback that receives a batch of files together with an event code, a path, flags, a context
 * object and a zip string.
 */
package com.velronia.wefmanager.event;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface ExportListener {
	
	/**
	 * The codes run from -1 up to 4, each one step above the previous.
	 */
	int codeNone = -1;
	int codeZero = codeNone + 1;
	int codeOne = codeNone + 2;
	int codeTwo = codeNone + 3;
	int codeThree = codeNone + 4;
	int codeFour = codeNone + 5;
	
	/**
	 * Holds the same value as codeOne, which is 1.
	 */
	int codeOneAlt = 1;
	
	public void export(final HttpServletRequest request, final List<File> files, int eventCode, String path, int otherFlags, Object context, final String zip);
	
}
