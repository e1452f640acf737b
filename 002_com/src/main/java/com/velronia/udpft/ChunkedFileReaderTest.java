/*
 * Reads a file through ChunkedFileReader at its default chunk size and checks that each chunk
 * before the last holds 20971520 bytes, printing each chunk's number and length.
 */
package com.velronia.udpft;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ChunkedFileReaderTest {
	
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	private void verifyChunks(String fileName) {
		File file = new File(StringDecoder.decode(""), fileName);
		try {
			ChunkedFileReader reader = new ChunkedFileReader(file);
			long chunks = reader.getChunkCount();
			for (int l=0; l < chunks; l++) {
				byte[] arr = reader.readChunk();
				// The last chunk is checked only when the file length equals the chunk size,
				// because otherwise it is shorter.
				if (l < chunks-1 || file.length() == reader.getChunkSize()) {
					Assert.assertEquals(20971520L, arr.length);
				}
				System.out.println(StringDecoder.decode("")+(l+1)+StringDecoder.decode("")+arr.length);
			}
		} catch (IOException e) {
			// A failed open or a short read fails the test with its message.
			Assert.fail(e.getMessage());
		}
	}
	
	@Test
	public void testChunkedRead(){
		verifyChunks(StringDecoder.decode(""));
	}
}
