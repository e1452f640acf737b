/*
 * Drives an Item through a fixed sequence from main: it authenticates with four constant strings,
 * and only if that returns 0 does it set the file name and then call requestStart and
 * requestUpload, printing a message whenever a call returns 0.
 */
package com.velronia.wefmanager.upload;

import com.velronia.util.ByteConversions;

import java.util.ArrayList;

import unnamed.StringDecoder;

/**
 * Runs a sample upload session from the command line.
 */
public class UploadMain {
	public static void main(String args[]) {
		final String f = StringDecoder.decode("");
		final String id = StringDecoder.decode("");
		final String pass = StringDecoder.decode("");
		final String abs = StringDecoder.decode("");

		byte b[] = ByteConversions.intToBytes(456);

		System.out.println(b.toString());

		Item item = new Item();
		int sts;
		sts = item.authenticate(f, id, pass, new ArrayList()); // Perform basic authentication

		// Any nonzero authentication status ends the run before a file name is set or a request is
		// made.
		if (sts != 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		if (!abs.contains(abs)) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		item.setFileName(abs);

		sts = item.requestStart(StringDecoder.decode(""), StringDecoder.decode(""), false);
		if (sts == 0) {
			System.out.println(StringDecoder.decode(""));
		}

		// Runs whatever requestStart returned.
		sts = item.requestUpload("", StringDecoder.decode(""), true);

		if (sts == 0) {
			System.out.println(StringDecoder.decode(""));
		}
	}
}
