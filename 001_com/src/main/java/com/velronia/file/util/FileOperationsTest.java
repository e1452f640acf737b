/*
 * Hand-run JUnit 3 tests for the FileOperations implementations, working on fixed local paths.
 * testLastModified checks that probing a file with isUnresolvedLink leaves its modification time
 * unchanged. testDirectoryListingSpeed times one glob listing through LocalFileOperations and
 * through NativeFileOperations, then prints both durations and both result counts. testAclGrant
 * expects checkAccess to move from 2 to 1 after addAclEntry, and prints the ACL before and after
 * the grant.
 */
package com.velronia.file.util;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.util.List;

import junit.framework.TestCase;

public class FileOperationsTest extends TestCase {

	public void testLastModified() {
		
		FileOperations oper = FileInfoReporter.createOperations();
		
		File file = new File(unnamed.D.k(""), unnamed.D.k(""));
		
		// Read before the probe so the assertion below can compare it with the value after the
		// call.
		long lastModified = file.lastModified();
		boolean unresolved = oper.isUnresolvedLink(file);
		
		assertTrue(unresolved);
		assertEquals(file.lastModified(), lastModified);
		
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testDirectoryListingSpeed() {
		
		FileUtils.promptLine(unnamed.D.k(""), unnamed.D.k(""));
		
		File dirGiven = new File(unnamed.D.k(""));
		File dir = new File(unnamed.D.k(""));
		
		if ( !dir.exists() ) {
			fail(dir + unnamed.D.k(""));
		}
		
		FileOperations fileOper = new LocalFileOperations();
		String fileSpec = unnamed.D.k("");
		// Wall-clock milliseconds around each call; both calls use the same directory and pattern,
		// so the two printed sizes can be compared.
		long timeJava = System.currentTimeMillis();
		List<File> list = fileOper.listFiles(dir, fileSpec);
		timeJava = System.currentTimeMillis() - timeJava;
		
		fileOper = new NativeFileOperations();
		long timeNative = System.currentTimeMillis();
		List<File> list2 = fileOper.listFiles(dir, fileSpec);
		timeNative = System.currentTimeMillis() - timeNative;
		
		System.out.println(new StringBuilder(unnamed.D.k(""))
			.append(timeJava)
			.append(unnamed.D.k(""))
			.append(timeNative)
			.append(unnamed.D.k(""))
			.append(list.size())
			.append(unnamed.D.k(""))
			.append(list2.size())
			.toString());
		
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
    /**
     * Prints the owner and then each ACL entry; an IOException prints only its message, so the
     * calling test goes on.
     */
    private void dumpAcl(File file) {
        AclFileAttributeView aclAttr = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
        try {
            System.out.println(aclAttr.getOwner());
			for (AclEntry acl : aclAttr.getAcl()) {
			    System.out.println(acl);
			}
			System.out.println();
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
    }
    
    public void testAclGrant() {
    	
    	FileOperations fileOp = FileInfoReporter.createOperations();
    	File file = new File(unnamed.D.k(""), unnamed.D.k(""));
    	// Clears anything left at this path by an earlier run before the checks begin.
    	file.delete();
    	
    	FileUtils.matchesFile(file, unnamed.D.k(""));
    	
    	// 2 means no entry for the user holds every permission. checkAccess returns 0 when it does
    	// not take its ACL branch, and that would fail this assertion.
    	int access = fileOp.checkAccess(file, unnamed.D.k(""));
		assertEquals(2, access);
		
		System.out.println(unnamed.D.k(""));
		dumpAcl(file);
    	assertTrue(fileOp.addAclEntry(file, unnamed.D.k("")));
		System.out.println(unnamed.D.k(""));
		dumpAcl(file);
		
		access = fileOp.checkAccess(file, unnamed.D.k(""));
		assertEquals(1, access);
		
		file.delete();
		
    }
	
}
