/*
 * Integration tests for UDP file transfer with FileResolver installed as the FileCache locator.
 * testSendAndDelete makes sure a source file exists and starts a UdpReceiver on the configured
 * port (default 21000). It uploads once and expects the target to appear, then uploads again and
 * expects a TransferException. testParentDirectories asserts one path has no parent and only
 * prints the others.
 */
package com.velronia.wefmanager.client2;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.app.ArbitraryFile;
import com.velronia.sradef.config.Settings;
import com.velronia.transfer.DatagramBlockTransfer;
import com.velronia.transfer.FileCache;
import com.velronia.transfer.FileSyncClient;
import com.velronia.transfer.TransferException;
import com.velronia.transfer.UdpReceiver;
import com.velronia.wefmanager.client.SessionTask;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

public class FileTransferTest {

   @Test
   public void testSendAndDelete() {
      // Set first so the property is in place before the cache, locator and receiver are built.
      System.setProperty(unnamed.D.k(""), unnamed.D.k(""));
		
		final File source = new File(unnamed.D.k(""), unnamed.D.k(""));
		if(!source.exists()){
			try {
				ArbitraryFile.createFile(source.getAbsolutePath(), 30, false);
			} catch (IOException e) {
				Assert.fail(unnamed.D.k(""));
			}
		}

		final FileCache fc = FileCache.getInstance();
		final FileResolver fr = new FileResolver();
		// Uploads reaching the receiver are resolved through FileResolver.
		fc.setLocator(fr);
		
		final UdpReceiver ur = new UdpReceiver(Settings.getInstance().getInt("", 21000), new DatagramBlockTransfer());
	
		try {
			ur.start(true);
			
			final File target = new File(unnamed.D.k(""));
			// Removing any old target makes the existence check reflect this upload, not a
			// leftover.
			if(target.exists()){
				target.delete();
			}

			final FileSyncClient client = new FileSyncClient("", Settings.getInstance().getInt("", 21000)); // UDP Port
			final SessionTask task = new SessionTask(true, null, null, null);
			client.upload(task, source, unnamed.D.k(""), "", unnamed.D.k(""));
			Assert.assertTrue(target.exists());
		
			// This upload must be rejected; reaching Assert.fail means it was accepted, and
			// catching TransferException is the passing path.
			client.upload(new SessionTask(true, null, null, null), source, unnamed.D.k(""), unnamed.D.k(""), unnamed.D.k(""));
			Assert.fail(unnamed.D.k(""));
		
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransferException e) {
			// Success. This means, the file was rejected.
		}finally{
			// Stopping in finally releases the port even when an assertion or exception ends the
			// test early.
			ur.stop();
		}
	}
	
	@Test
	public void testParentDirectories(){
		File test = new File(unnamed.D.k(""));
		// Only this case is asserted; the following parents are just printed.
		Assert.assertNull(test.getParentFile());
		
		test = new File(unnamed.D.k(""));
		System.out.println(unnamed.D.k("") + test.getParentFile().getPath());
		
		test = new File(unnamed.D.k(""));
		System.out.println(unnamed.D.k("") + test.getParentFile().getPath());
		
		test = new File(unnamed.D.k(""));
		System.out.println(unnamed.D.k("") + test.getParentFile().getPath());
		
		System.out.println(FileUtil2.resolveDirectory(unnamed.D.k("")));
	}
	

}
