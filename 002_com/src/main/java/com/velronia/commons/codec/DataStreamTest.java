/*
 * Writes an int, a string via writeString and the same string via writeUTF into an in-memory
 * buffer, then reads them back through LengthPrefixedInputStream in the same order and checks that
 * each value matches.
 */
package com.velronia.commons.codec;

import com.velronia.commons.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class DataStreamTest extends TestCase {

	public void testStreamRoundTrip() {
		StringDecoder.decode( "" );
		String lipsum2 = null;
		try {
			lipsum2 = new String( FileUtils.toBytes( StringDecoder.decode( "" )), "" );
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			LengthPrefixedOutputStream pf = new LengthPrefixedOutputStream(bas);

			pf.writeInt(1);
			// writeString writes a 4-byte length followed by UTF-8 bytes, while writeUTF uses
			// DataOutputStream's own format with a 16-bit length. The reads below must follow this
			// exact order because the bytes carry no type markers.
			pf.writeString( lipsum2 );
			pf.writeUTF( lipsum2 );
			byte[] bb = bas.toByteArray();
			
			ByteArrayInputStream bin = new ByteArrayInputStream(bb);
			LengthPrefixedInputStream in = new LengthPrefixedInputStream( bin );
			assertEquals( 1, in.readInt());
			String newStr = in.readString();			
			assertEquals(lipsum2, newStr);
			assertEquals( lipsum2, in.readUTF());
			in.close();
			pf.close();
		} catch (Exception e) {
			// Any exception, including a failed decode, fails the test with its message.
			fail(e.getMessage());
		}

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
