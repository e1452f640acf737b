/*
 * JUnit 4 integration test that starts the application through Launcher before the test, then runs
 * file transfer and page fetch helpers inside a single test method. Each transfer helper asserts
 * an expected success or error status, and successful transfers report file details to a result
 * file.
 */
package com.velronia.wefmanager.actions;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import com.velronia.sradef.Launcher;
import com.velronia.web.HttpClient;
import com.velronia.common.transfer.client.FileTransfer;
import com.velronia.common.transfer.client.TransferResult;
import com.velronia.file.util.FileInfoReporter;

import unnamed.SyBaseServlet;

public class WizardTest {
	
	
	private void testFailedTransfer() {
		FileTransfer t = new FileTransfer();
		File orig = new File( SyBaseServlet.decode(""));
		TransferResult r = t.transfer( SyBaseServlet.decode(""), orig
				, SyBaseServlet.decode("")
				, null, null );
		
		// The message is printed only when the expected error status came back, since a failed
		// assertion stops here.
		Assert.assertEquals( TransferStatus.ERROR, r.getStatus() );
		System.out.println( r.getMessage() );
	}


	@Before
	public void setUp() throws Exception {
		Launcher.main( new String[] {} );
	}
	
	
	private void testFetchPage() {
		HttpClient c = new HttpClient();
		try {
			String data = c.fetchTextWithTimeout(SyBaseServlet.decode(""), 30000);
			System.out.println( data );
		} catch (IOException e) {
			// Any IOException fails the test with its message; otherwise the fetched text is only
			// printed.
			Assert.fail( e.getMessage());
		}
	}
	
	
	private void testTransfer() {
		
		FileTransfer t = new FileTransfer();
		File orig = new File( SyBaseServlet.decode(""));
		TransferResult r = t.transfer( SyBaseServlet.decode(""), orig
				, SyBaseServlet.decode("")
				, null, null );

		Assert.assertEquals( TransferStatus.SUCCESS, r.getStatus() );
		// A successful transfer must also report a positive size before its file is described
		// through FileInfoReporter.
		Assert.assertTrue( r.getSize() > 0 );
		
		File f = r.getFile();
		File result = new File( SyBaseServlet.decode(""));
		FileInfoReporter.getInstance().report(f, result);
	}
	

	private void testDoubleTransfer() {
		FileTransfer t = new FileTransfer();
		File orig = new File( SyBaseServlet.decode(""));
		TransferResult r = t.transfer( SyBaseServlet.decode(""), orig
				, SyBaseServlet.decode("")
				, null, null );

		Assert.assertEquals( TransferStatus.SUCCESS, r.getStatus() );
		Assert.assertTrue( r.getSize() > 0 );
		
		File f = r.getFile();
		File result = new File( SyBaseServlet.decode(""));
		FileInfoReporter.getInstance().report(f, result);

		
		// A fresh FileTransfer instance performs the second transfer, whose result is checked the
		// same way as the first.
		t = new FileTransfer();
		orig = new File( SyBaseServlet.decode(""));
		r = t.transfer( SyBaseServlet.decode(""), orig
				, SyBaseServlet.decode("")
				, null, null );

		Assert.assertEquals( TransferStatus.SUCCESS, r.getStatus() );
		Assert.assertTrue( r.getSize() > 0 );
		
		f = r.getFile();
		result = new File( SyBaseServlet.decode(""));
		FileInfoReporter.getInstance().report(f, result);
	}



	@After
	public void tearDown() throws Exception {
	}


	@Test
	public void runAllTests() {
		// All helpers run in this one test in fixed order; the first failed assertion ends the
		// test, so later helpers do not run.
		testDoubleTransfer();
		testTransfer();
		testFetchPage();
		testFailedTransfer();
		testNotFound();
	}


	private void testNotFound() {
		FileTransfer t = new FileTransfer();
		File orig = new File( SyBaseServlet.decode(""));
		TransferResult r = t.transfer( SyBaseServlet.decode(""), orig
				, SyBaseServlet.decode("")
				, null, null );

		Assert.assertEquals( TransferStatus.ERROR, r.getStatus() );
	}
	
	

}
