/*
 * Checks that values written through StringDataOutputStream into an in-memory buffer come back
 * unchanged when read through StringDataInputStream: an int, a length-prefixed string and a
 * modified-UTF string.
 */
package com.velronia.archive;


import com.velronia.commons.util.FileUtil2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.MicroDrive;

public class DataStreamTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testRoundTrip(){
		MicroDrive.decode("");
		try {
			String testData = new String( FileUtil2.readBytes(MicroDrive.decode("")), "");
			
			ByteArrayOutputStream  baos = new ByteArrayOutputStream();
			StringDataOutputStream odos = new StringDataOutputStream(baos);
			
			odos.writeInt(1);
			odos.writeString(testData);
			odos.writeUTF(testData);
			
			byte[] b = baos.toByteArray();
			ByteArrayInputStream  bais = new ByteArrayInputStream(b);
			StringDataInputStream idis = new StringDataInputStream(bais);
	
			// Reads must follow the write order exactly, because the stream carries no field
			// markers; readString first consumes the four-byte length that writeString wrote.
			assertEquals(1, idis.readInt());
			assertEquals(testData, idis.readString());
			assertEquals(testData, idis.readUTF());
			
			idis.close();
			odos.close();
		} catch (IOException ie){
			fail(ie.getMessage());
		}
		
	}
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
