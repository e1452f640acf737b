/*
 * Runs a fixed manual sequence against an UploadSession: list entries, select a folder, download,
 * then upload, printing a message after each stage.
 */
package com.velronia.wefmanager.upload;

import com.velronia.commons.util.ByteConverter;

import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * Testing
 */
public class UploadCli {

	public static void main(String[] a) {

		String email = StringDecoder.decode("");
		String pin = StringDecoder.decode("");
		String folderPath = StringDecoder.decode("");
		String productCode = StringDecoder.decode("");
		byte[] data = ByteConverter.toBytes(456);
		System.out.println(data.toString());

		UploadSession h1 = new UploadSession();
		// A non-zero result from listEntries stops the run before anything is selected.
		if (h1.listEntries(email, pin, productCode, new ArrayList()) != 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		if (!folderPath.contains(folderPath)) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		h1.selectEntry(folderPath);

		if (h1.download(StringDecoder.decode(""), StringDecoder.decode(""), false) == 0) {
			System.out.println(StringDecoder.decode(""));
		}

		int rc;
		// A zero return from upload is treated as success, and rc keeps the returned code.
		if ((rc = h1.upload("", StringDecoder.decode(""), true)) == 0) {
			System.out.println(StringDecoder.decode(""));
		}
	}

}
