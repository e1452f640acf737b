/*
 * JUnit tests for UDP upload and for File parent resolution. testUpload ensures a source file
 * exists, creating it with ArbitraryFile if needed, then starts a DatagramReceiver on the
 * configured port. It uploads once with UdpSender and checks that the target appears, then expects
 * a second upload to throw UftException. testParentFolders asserts that one path has no parent,
 * then prints the parents of three others and a normalized path.
 */
package com.velronia.wefmanager.server;

import com.velronia.commons.app.ArbitraryFile;
import com.velronia.commons.util.FileUtils;
import com.velronia.sradef.config.AppConfig;
import com.velronia.udpft.DatagramReceiver;
import com.velronia.udpft.FileLocator;
import com.velronia.udpft.UdpSender;
import com.velronia.udpft.UdpTransferHandler;
import com.velronia.udpft.UftException;
import com.velronia.wefmanager.client.DownloadTask;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

import unnamed.StringDecoder;

public class FileServerTest {

	@Test
	public void testUpload() {
		File file;

		DatagramReceiver server;

		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		if (!file.exists()) {
			try {
				ArbitraryFile.createFile(file.getAbsolutePath(), 30.0, false);
			} catch (IOException e) {
				Assert.fail(StringDecoder.decode(""));
			}
		}
		// Routes FileLocator lookups through UserFileResolver, the same storage FileServer.start
		// registers.
		FileLocator.getInstance().setStorage(new UserFileResolver());
		server = new DatagramReceiver(AppConfig.getInstance().getIntValue("", 21000),
				new UdpTransferHandler());
		try {
			server.start(true);
			File targetFile = new File(StringDecoder.decode(""));
			// Removes a leftover target so the assertion below reflects this run's upload.
			if (targetFile.exists()) {
				targetFile.delete();
			}
			UdpSender sender = new UdpSender("", AppConfig.getInstance().getIntValue("", 21000));
			sender.uploadFile(new DownloadTask(true, null, null, null), file, StringDecoder.decode(""), "", StringDecoder.decode(""));
			Assert.assertTrue(targetFile.exists());

			// This upload is expected to throw
			sender.uploadFile(new DownloadTask(true, null, null, null), file, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
			// Reached only when the second upload returns normally, which fails the test.
			Assert.fail(StringDecoder.decode(""));

		} catch (IOException e) {
			// An IOException is printed rather than asserted, so it does not fail the test.
			e.printStackTrace();
		} catch (UftException e) {
		} finally {
			// Closing in finally frees the port even when an assertion error escapes.
			server.close();
		}
	}

	@Test
	public void testParentFolders() {
		File f1, f2, f3, f4;
		f1 = new File(StringDecoder.decode(""));
		Assert.assertNull(f1.getParentFile());

		f2 = new File(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + f2.getParentFile().getPath());

		f3 = new File(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + f3.getParentFile().getPath());

		f4 = new File(StringDecoder.decode(""));
		System.out.println(StringDecoder.decode("") + f4.getParentFile().getPath());

		System.out.println(FileUtils.normalizePath(StringDecoder.decode("")));

	}

}
