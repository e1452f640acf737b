/*
 * Checks that ChunkWriter produces output of exactly the requested size, across chunk sizes and
 * file sizes that do or do not divide evenly. It also checks that writeChunks leaves a 20 MiB file
 * of exactly that length on disk.
 */
package com.velronia.transfer;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class PayloadSizeTest
{

	@Before
	public void setUp() throws Exception
	{
	}

	@After
	public void tearDown() throws Exception
	{
	}

	
	@Test
	public void testBodyLengths()
	{
		// With a 5-byte chunk size, the sizes cover one full chunk (5), a remainder of 2 (12 = 2×5
		// + 2), an exact multiple (25 = 5×5) and a remainder of 4 (29 = 5×5 + 4).
		int nBufferSize = 5;
		
		int nFileSize = 5;
		
		byte[] buffer = new ChunkWriter().buildChunks( (short)nBufferSize, nFileSize );
		assertEquals( nFileSize, buffer.length );


		nFileSize = 12;
		
		buffer = new ChunkWriter().buildChunks( (short)nBufferSize, nFileSize );
		assertEquals( nFileSize, buffer.length );

		nFileSize = 25;
		
		buffer = new ChunkWriter().buildChunks( (short)nBufferSize, nFileSize );
		assertEquals( nFileSize, buffer.length );

		nFileSize = 29;
		
		buffer = new ChunkWriter().buildChunks( (short)nBufferSize, nFileSize );
		assertEquals( nFileSize, buffer.length );
		
		
		// 5000 over 505-byte chunks gives nine full chunks (4545 bytes) plus a 455-byte remainder.
		nBufferSize = 505;
		nFileSize = 5000;
		
		buffer = new ChunkWriter().buildChunks( (short)nBufferSize, nFileSize );
		assertEquals( nFileSize, buffer.length );

		// 1024*1024*20 is 20,971,520 bytes, which still fits in an int.
		nFileSize = 1024*1024*20; // Limit it to 20 Meg.
		
		buffer = new ChunkWriter().buildChunks( (short)nBufferSize, nFileSize );
		assertEquals( nFileSize, buffer.length );
	}
	
	@Test
	public void testWriteLargeFile()
	{
		File file = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		
		new ChunkWriter().writeChunks( file, (short)505, 1024*1024*20 );
		assertEquals( 1024*1024*20, file.length() );
	}

}
