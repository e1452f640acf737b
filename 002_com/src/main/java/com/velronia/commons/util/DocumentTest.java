/*
 * JUnit test that posts a multipart form through HttpFormUploader twice with identical arguments
 * and checks each trimmed response against an expected string. A fresh id from
 * FileUtil2.generateId is set as the session key before the first post, so both requests carry the
 * same key.
 */
package com.velronia.commons.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DocumentTest extends TestCase {

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception 
	{
		super.tearDown();
	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception 
	{
		super.setUp();
	}

	public void testDocument ()
	{
		HttpFormUploader fu = new HttpFormUploader();

		final List<File> files = new ArrayList<File>();
		File f = new File (StringDecoder.decode(""), StringDecoder.decode(""));
		// The attachment list holds this one file only when it exists on disk, otherwise both
		// posts go out with an empty list.
		if(f.exists()) files.add (f);
		fu.sessionKey = FileUtil2.generateId();

		String result = fu.postFormWithAttachments(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 
										StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),
										true, true, files);
		// A null response would throw NullPointerException at trim() rather than fail the
		// assertion.
		assertEquals (StringDecoder.decode(""), result.trim());
		
		result = fu.postFormWithAttachments(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), 
				StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""),	true, true, files);
		assertEquals (StringDecoder.decode(""), result.trim());
		
	}
}
