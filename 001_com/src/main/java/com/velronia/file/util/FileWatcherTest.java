/*
 * Hand-run test that prints file events from a watched directory tree. setUp registers this object
 * with the shared DirectoryWatcher, testWatch starts watching and then prompts, and onFileEvent
 * prints each path with its event kind.
 */
package com.velronia.file.util;

import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import junit.framework.TestCase;

public class FileWatcherTest extends TestCase implements WatchListener {

	public void testWatch() {

		File dirToWatch = new File(unnamed.D.k(""));
		try {
			DirectoryWatcher.getInstance().watchTree(dirToWatch.toPath());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		FileUtils.promptLine(unnamed.D.k(""), "");

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	public void onFileEvent(Path path, WatchEventKind kind) {
		System.out.println(path + unnamed.D.k("") + kind);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		DirectoryWatcher.getInstance().addListener(this);
	}

}
