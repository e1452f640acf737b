/*
 * Lists the folders and the files of a temporary folder through FileBrowserServlet and checks that
 * each list comes back separate and sorted.
 */
package com.velronia.e.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The server file picker's service ("openfiledlg"): the folders and the files of a folder, apart and sorted. */
public class FileBrowserServletTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsFoldersAndFilesApart() throws Exception {
		// The names are created out of order and in mixed case, so the asserted order must come
		// from the servlet's sorting.
		tmp.newFolder("beta");
		tmp.newFolder("Alpha");
		tmp.newFile("notes.txt");
		tmp.newFile("b.log");
		tmp.newFile("A.txt");
		FileBrowserServlet servlet = new FileBrowserServlet();
		String dir = tmp.getRoot().getPath();
		assertArrayEquals(new String[] { "Alpha", "beta" }, servlet.getFolderNames(dir));
		assertArrayEquals(new String[] { "A.txt", "b.log", "notes.txt" }, servlet.getFileNames(dir, ""));
		// A folder that does not exist gives null rather than an empty array.
		assertNull(servlet.getFolderNames(new File(tmp.getRoot(), "missing").getPath()));
	}
}
