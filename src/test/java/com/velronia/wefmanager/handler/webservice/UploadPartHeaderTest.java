/*
 * Writes a part header with StreamIo into a byte array, then reads it back in the same order. It
 * checks that each value returns unchanged and that nothing is left over.
 */
package com.velronia.wefmanager.handler.webservice;

import static org.junit.Assert.assertEquals;

import com.velronia.commons.util.StreamIo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

/** The head of an upload part: FileUploader writes it, WebService.receiveUploadedFile reads it, both through StreamIo. */
public class UploadPartHeaderTest {

	@Test
	public void aPartHeaderReadsBackAsTheUploaderWroteIt() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Four ints and then two strings; the reader must take them in exactly this order, since
		// the stream holds no field names.
		StreamIo.writeInt(out, 2);
		StreamIo.writeInt(out, 3);
		StreamIo.writeInt(out, 70000);
		StreamIo.writeInt(out, 1048576);
		// The path has non-ASCII letters, so the string encoding must bring them back unchanged.
		StreamIo.writeString(out, "Docs/Bücher/ü.txt");
		StreamIo.writeString(out, "9e107d9d372bb6826bd81d3542a419d6");

		InputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(2, StreamIo.readInt(in));
		assertEquals(3, StreamIo.readInt(in));
		assertEquals(70000, StreamIo.readInt(in));
		assertEquals(1048576, StreamIo.readInt(in));
		assertEquals("Docs/Bücher/ü.txt", StreamIo.readString(in));
		assertEquals("9e107d9d372bb6826bd81d3542a419d6", StreamIo.readString(in));
		// read returning -1 shows the reads used exactly the bytes written, no more and no less.
		assertEquals(-1, in.read());
	}
}
