/*
 * Tests FileHeaderCodec against files in a fixed folder. Each round trip copies a reference file
 * into place if needed, sets a known modification time, wraps the file, deletes the plain copy,
 * restores it through readHeader, and checks that it exists again with the same time.
 * testBuildHeader only checks that extra attributes still produce a non-empty header.
 */
package com.velronia.commons.codec;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.fileio.FileInfoPrinter;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileHeaderCodecTest extends TestCase {

	@Override
	protected void setUp () throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown () throws Exception {
		super.tearDown();
	}

	private void checkRoundTrip( File plainFile, File referenceFile, File vaultedFile, boolean compress ) {
		
		// Prepare a copy of the file for test purposes
		if ( !plainFile.exists()) {
			// The copy is made only when the plain file is missing. Later calls reuse the file
			// that the previous round trip restored.
			FileInfoPrinter.createFileOperations().copy(referenceFile, plainFile);
		}
		// A fixed modification time lets the check after restoring prove that readHeader reapplied
		// it.
		long lmod = new GregorianCalendar(2021, 1, 1, 12, 15).getTimeInMillis();		
		plainFile.setLastModified( lmod );
		
		if ( vaultedFile.exists()) {
			vaultedFile.delete();
		}
		
		FileHeaderCodec fCodec = new FileHeaderCodec();
		
		// Vaulting would change the time stamp on the vaulted file.  Test case does not check for 
		//it.
		String header = "";
		try {
			// Builds the same header that writeFile will write, so that its length can be used in
			// the size check below.
			header = fCodec.buildHeader( plainFile, null, compress );
			fCodec.writeFile( plainFile, null, vaultedFile, compress );
					
		} catch ( VelroniaException e) {
			fail( e.getMessage());
		}
		assertTrue( vaultedFile.exists() );
		if ( !compress ) {
			// Only the uncompressed case has a predictable size: header length plus content
			// length.
			assertEquals( header.length() + plainFile.length(), vaultedFile.length());
		}

		// Open up the vaulted file, read and restore
		plainFile.delete();

		try {
			// The restore goes to the absolute path stored in the header, which is plainFile's own
			// path.
			fCodec.readHeader( vaultedFile );
		} catch (VelroniaException e) {
			fail( e.getMessage());
		} 
		assertTrue( plainFile.exists());
		assertEquals( lmod, plainFile.lastModified() );

		
		// Cleanup
		vaultedFile.delete();
	}

	public void testRoundTrip() {
		File srcFolder = new File( StringDecoder.decode( "" ));
		FileHeaderCodec codec = new FileHeaderCodec();
		
		File src = new File( srcFolder, StringDecoder.decode( "" ));
		File referenceFile = new File( srcFolder, StringDecoder.decode( "" ));
		// One wrapped name is reused for every call with this file, which works because each
		// checkRoundTrip deletes the wrapped file at the end.
		File dst = new File( srcFolder, codec.generateFileName(src)); 
		checkRoundTrip( src, referenceFile, dst, true );
		
		src = new File( srcFolder, StringDecoder.decode( "" ));
		referenceFile = new File( srcFolder, StringDecoder.decode( "" ));
		dst = new File( srcFolder, codec.generateFileName(src)); 
		checkRoundTrip( src, referenceFile, dst, false );
		// Alternating the compression flag covers both the plain and the gzip content paths for
		// the same file.
		checkRoundTrip( src, referenceFile, dst, true );
		
		
		src = new File( srcFolder, StringDecoder.decode( "" ));
		referenceFile = new File( srcFolder, StringDecoder.decode( "" ));
		dst = new File( srcFolder, codec.generateFileName(src)); 
		checkRoundTrip( src, referenceFile, dst, true );
		checkRoundTrip( src, referenceFile, dst, false );
		checkRoundTrip( src, referenceFile, dst, true );
		checkRoundTrip( src, referenceFile, dst, false );
		
		src = new File( srcFolder, StringDecoder.decode( "" ));
		referenceFile = new File( srcFolder, StringDecoder.decode( "" ));
		dst = new File( srcFolder, codec.generateFileName(src)); 
		checkRoundTrip( src, referenceFile, dst, true );
		checkRoundTrip( src, referenceFile, dst, false );

		src = new File( srcFolder, StringDecoder.decode( "" ));
		referenceFile = new File( srcFolder, StringDecoder.decode( "" ));
		dst = new File( srcFolder, codec.generateFileName(src)); 
		checkRoundTrip( src, referenceFile, dst, false );
		checkRoundTrip( src, referenceFile, dst, true );
}

	public void testBuildHeader() {
		File src = new File( StringDecoder.decode( "" ));
		// buildHeader reads the length and modification time from java.io.File, which returns 0
		// for a file that does not exist, so this test still gets a header.
		File dst = new File( src, StringDecoder.decode( "" ));

		Map<String,String> map = new HashMap<String,String>();
		String testString = StringDecoder.decode( "" );
		map.put( StringDecoder.decode( "" ), testString );
		map.put( StringDecoder.decode( "" ), testString.length() + "" );
		String header = null;
		
		assertNotNull( header = new FileHeaderCodec().buildHeader(dst, map, false ));
		assertTrue( header.length() > 0 );
	}

}
