/*
 * Reads a fixture file with ChunkedFileReader, calling readNextChunk exactly getChunkCount times
 * and printing each chunk's number and length.
 */
package com.velronia.transfer;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FileChunkTest {

	@Test
	public void testReadFile() {
		String file2 = unnamed.D.k("");
		readChunks(file2);

	}
	
	@After
	public void cleanUp() throws Exception {
		
	}

	private void readChunks(String file2) {

		File f7Mb = new File(unnamed.D.k(""), file2);
		try {
			ChunkedFileReader m = new ChunkedFileReader(f7Mb);
			long chunks = m.getChunkCount();
			int counter = 0;

			while (counter < chunks) {
				byte[] b = m.readNextChunk();

				// Every chunk but the last must be full, 1024*1024*20 = 20971520 bytes. The last
				// chunk is checked only when the file length equals the chunk size, because
				// otherwise it holds just the remainder.
				if (counter < chunks - 1 || f7Mb.length() == m.getChunkSize()) {
					Assert.assertEquals(1024 * 1024 * 20, b.length);
				}
				System.out.println(unnamed.D.k("") + (counter + 1) + unnamed.D.k("") + b.length);
				counter++;
			}

		} catch (IOException e) {
			Assert.fail(e.getMessage());
		}

	}

	@Before
	public void setUp() throws Exception {

	}

}
