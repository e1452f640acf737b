/*
 * JUnit 3 tests for FileOperations implementations. The first counts pattern matches in a written
 * file before and after createFile, printing the file's ACL between steps. The second checks that
 * canWrite leaves the modification time unchanged. The third times listFiles on the plain and nio
 * implementations over the same directory.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileOperationsTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testPermissions() {
		FileOperations fo = FileInfoPrinter.createFileOperations();
		File base = new File( StringDecoder.decode(""), StringDecoder.decode(""));
		// Deleting first means writeText starts with no earlier file in place.
		base.delete();
		FileUtil2.writeText( base, StringDecoder.decode("") );
		// The test expects two matches in the freshly written text and, after createFile with new
		// contents, one.
		assertEquals(2,  fo.countMatches(base, StringDecoder.decode("")));
		System.out.println(StringDecoder.decode(""));
		printAcl(base);
		assertTrue( fo.createFile(base, StringDecoder.decode(""))  );
		System.out.println( StringDecoder.decode("") );
		printAcl(base);
		assertEquals(1, fo.countMatches(base, StringDecoder.decode(""))  );
		
		base.delete();
	}
	
	public void testLastModifiedUnchanged() {
		FileOperations fo = FileInfoPrinter.createFileOperations();
		File dummy = new File( StringDecoder.decode(""), StringDecoder.decode("") );
		// The timestamp is read before canWrite, so the assertion shows that probing write access
		// did not touch the file.
		long lastModified = dummy.lastModified();
		assertTrue( fo.canWrite(dummy) );
		assertEquals( dummy.lastModified(), lastModified );
	}

	public void testListPerformance() {
		FileUtil2.writeFile( StringDecoder.decode(""), StringDecoder.decode("") );
		File rubbish = new File( StringDecoder.decode("") );
		File inbound = new File( StringDecoder.decode("") );
		// The listing directory must already exist; otherwise the test fails with its path in the
		// message.
		if( ! inbound.exists() ) {
			fail( inbound + StringDecoder.decode("") );
		}
		FileOperations fo1 = new PlainFileOperations();
		String pattern = StringDecoder.decode("");
		// Each listing is timed with currentTimeMillis; durations and result sizes are only
		// printed, never compared.
		long t1 = System.currentTimeMillis();
		List<File> list1 = fo1.listFiles(inbound, pattern);
		long t2 = System.currentTimeMillis() - t1;  
		
		FileOperations fo2 = new NioFileOperations();
		long t3 = System.currentTimeMillis();
		List<File> list2 = fo2.listFiles(inbound, pattern);
		long t4 = System.currentTimeMillis() - t3;  
		
		System.out.println( StringDecoder.decode("") + t2 + StringDecoder.decode("") + t4 + StringDecoder.decode("") + list1.size() + StringDecoder.decode("") + list2.size() );
	}
	
	private void printAcl( File file ) {
		// Prints the owner and each ACL entry, then a blank line; an IOException goes to standard
		// error instead of failing the test.
		AclFileAttributeView aclView = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
		  try {
		     System.out.println( aclView.getOwner() );
		     Iterator<AclEntry> iter = aclView.getAcl().iterator();
		     while (iter.hasNext()){     
		        AclEntry next = iter.next();
	           System.out.println( next );
		     }
		     System.out.println( );
		  } catch (IOException e) {
		     System.err.println( e.getMessage() );
		  }
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
