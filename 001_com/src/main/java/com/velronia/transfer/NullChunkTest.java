/*
 * Walks a freshly allocated byte[2][], whose two entries both start as null, and prints a message
 * for each entry. It has no assertions.
 */
package com.velronia.transfer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class NullChunkTest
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
	public void testNullElements()
	{
		// Java allocates only the outer array here, so both elements are null and the loop takes
		// the null branch twice.
		byte[][] byteArrays = new byte[2][];
		for ( byte[] b : byteArrays )
		{
			if ( b == null )
				System.out.println(StringDecoder.decode(""));
			else
				System.out.println(StringDecoder.decode(""));
		}
	}
}
