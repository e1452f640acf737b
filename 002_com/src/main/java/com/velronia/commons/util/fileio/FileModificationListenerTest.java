/*
 * Test that registers itself with the DirectoryWatcher singleton in setUp, starts watching a
 * directory and writes a file there. Each change reported back reaches onFileModified, which
 * prints the path and change type.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class FileModificationListenerTest extends TestCase implements FileModificationListener {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		DirectoryWatcher.getInstance().addListener(this);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFileWatch() {
		File fileToWatch = new File( StringDecoder.decode("") );	
		try {
			DirectoryWatcher.getInstance().watchDirectory(fileToWatch.toPath());
		} catch (IOException e) {
			// An IOException from watchDirectory fails the test with its message.
			fail( e.getMessage() );
		}
		
		// No assertion follows; events are only printed through the callback.
		FileUtil2.writeFile(StringDecoder.decode(""), "");
	}
	
	@Override
	public void onFileModified(Path path, FileModificationType modType) {
		System.out.println( path + StringDecoder.decode("") + modType );
	}
	
}
