/*
 * Covers two parts of DKIM signing: loading a signing key from a binary key file, and
 * MarkerSkipStream, which passes on only the bytes after a marker. The key file is written by hand
 * with DataOutputStream, so its field order must match what loadKeyFile reads.
 */
package com.velronia.dkim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The signing key comes from a key file kept for one domain: the signer takes it for that domain only. (The private
 * key stops at RsaKeyManager.decodePrivateKey, whose key factory provider's name is hidden.)
 */
public class DkimSignerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsKeyFileForItsDomainOnly() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		File file = folder.newFile("example.key");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			// The layout is an int, three UTF strings, the key size, and then the private and
			// public keys, each written as a long length followed by its encoded bytes.
			out.writeInt(1);
			out.writeUTF("rsa");
			out.writeUTF("sel");
			out.writeUTF("example.test");
			out.writeInt(1024);
			out.writeLong(pair.getPrivate().getEncoded().length);
			out.write(pair.getPrivate().getEncoded());
			out.writeLong(pair.getPublic().getEncoded().length);
			out.write(pair.getPublic().getEncoded());
		}

		DkimSigner signer = new DkimSigner();
		// The domain matches regardless of case: "EXAMPLE.test" loads a file kept for
		// "example.test".
		assertTrue(signer.loadKeyFile(file, "EXAMPLE.test"));
		assertArrayEquals(pair.getPublic().getEncoded(), signer.getPublicKey().getEncoded());

		// A file kept for another domain is refused, and so is an empty file. Both return false
		// rather than throwing.
		assertFalse(new DkimSigner().loadKeyFile(file, "other.test"));
		assertFalse(new DkimSigner().loadKeyFile(folder.newFile("empty.key"), "example.test"));
	}

	@Test
	public void bodyFollowsAMarkerAfterARepeatedFirstByte() throws Exception {
		// "\r\r\n\r\n" breaks a partial match at the second '\r'. That byte must start a new
		// match, or the marker is missed and nothing reaches the body.
		byte[] message = "To: a\r\r\n\r\nbody".getBytes("US-ASCII");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		MarkerSkipStream stream = new MarkerSkipStream(body);
		stream.marker = "\r\n\r\n".getBytes("US-ASCII");
		stream.write(message);
		assertEquals("body", body.toString("US-ASCII"));

		body.reset();
		// Writing one byte at a time gives the same body, so the matching state carries across
		// write calls.
		stream = new MarkerSkipStream(body);
		stream.marker = "\r\n\r\n".getBytes("US-ASCII");
		for (byte b : message)
			stream.write(b);
		assertEquals("body", body.toString("US-ASCII"));
	}
}
