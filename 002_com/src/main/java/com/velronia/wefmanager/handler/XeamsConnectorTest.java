/*
 * Exercises file submission over the network after BootLoader.main starts the application with no
 * arguments. One test method calls the helpers in a fixed order. Each helper submits a file
 * through SynamanClient and asserts the returned state: MODIFIED with a positive size, after which
 * the returned file is moved elsewhere, or ERROR. One helper prints a fetched page instead. All
 * paths and addresses come from StringDecoder.decode.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.integration.synaman.CommResult;
import com.velronia.commons.integration.synaman.SynamanClient;
import com.velronia.commons.net.HttpClient;
import com.velronia.commons.util.fileio.FileInfoPrinter;
import com.velronia.sradef.BootLoader;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class XeamsConnectorTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
		String[] a = new String[] {};
				
		// Runs before each test method; with the single test the application boots once.
		BootLoader.main(a);
	}

	private void printFetchedPage () { 
		HttpClient hc = new HttpClient();
		
		try {
			// Any IOException becomes a test failure carrying its message; 30000 is passed as the
			// fetch timeout argument.
			String s = hc.fetchString(StringDecoder.decode(""), 30000);
			System.out.println(s);
		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}
	}
	
	private void verifyModifiedCase () {
		// Let's check to see if it is modified
		SynamanClient cli = new SynamanClient();
		File file1 = new File(StringDecoder.decode(""));
		// Both trailing arguments are null; MODIFIED and a positive size are asserted before the
		// returned file is taken.
		CommResult result = cli.submit(StringDecoder.decode(""), file1, StringDecoder.decode(""), null, null);
		Assert.assertEquals(CommResult.CommResultState.MODIFIED, result.getState());
		Assert.assertTrue(result.getSize() > 0);
		
		// Move the returned file to its destination
		File original = result.getFile();
		File file2 = new File(StringDecoder.decode(""));
		FileInfoPrinter.createFileOperations().moveFile(original, file2);
	}
	
	/**
	 * Submits a first file and expects MODIFIED, then submits a second file
	 * and expects MODIFIED again.
	 */
	private void verifyModifiedRoundTrip () {
		// Let's check to see if it is modified
		SynamanClient cli = new SynamanClient();
		File file1 = new File(StringDecoder.decode(""));
		CommResult result = cli.submit(StringDecoder.decode(""), file1, StringDecoder.decode(""), null, null);
		Assert.assertEquals(CommResult.CommResultState.MODIFIED, result.getState());
		Assert.assertTrue(result.getSize() > 0);
		
		// Move the returned file to its destination
		File original = result.getFile();
		File file2 = new File(StringDecoder.decode(""));
		FileInfoPrinter.createFileOperations().moveFile(original, file2);
		
		// Submit the second file
		cli = new SynamanClient();
		file1 = new File(StringDecoder.decode(""));
		result = cli.submit(StringDecoder.decode(""), file1, StringDecoder.decode(""), null, null);
		Assert.assertEquals(CommResult.CommResultState.MODIFIED, result.getState());
		Assert.assertTrue(result.getSize() > 0);
		
		// Move the returned file to its destination
		original = result.getFile();
		file2 = new File(StringDecoder.decode(""));
		FileInfoPrinter.createFileOperations().moveFile(original, file2);
	}
	
	private void verifyErrorWithMessage () {
		SynamanClient cli = new SynamanClient();
		File file1 = new File(StringDecoder.decode(""));
		CommResult result = cli.submit(StringDecoder.decode(""), file1, StringDecoder.decode(""), null, null);
		Assert.assertEquals(CommResult.CommResultState.ERROR, result.getState());
		
		// The message is only printed; the assertion covers the state alone.
		System.out.println(result.getMessage());
	}
	
	private void verifyErrorCase () {
		// We do not expect to get a file back
		SynamanClient cli = new SynamanClient();
		File file1 = new File(StringDecoder.decode(""));
		CommResult result = cli.submit(StringDecoder.decode(""), file1, StringDecoder.decode(""), null, null);
		Assert.assertEquals(CommResult.CommResultState.ERROR, result.getState());
	}

	@Test
	public void test() {
	    verifyModifiedRoundTrip();
		verifyModifiedCase();
		
		printFetchedPage();
		verifyErrorWithMessage();
		verifyErrorCase();
	}

}
