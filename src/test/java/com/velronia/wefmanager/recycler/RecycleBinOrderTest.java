/*
 * Sorts the same three recycled files with each comparator in turn. It checks the resulting order,
 * which differs by size, by name and by full path.
 */
package com.velronia.wefmanager.recycler;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The orders in which RecycleBinManager lists the recycled files. */
public class RecycleBinOrderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RbArtifact recycled(String name, int size) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), new byte[size]);
		// Every artifact has the same owner and folder, so the comparators can tell them apart
		// only by file size and name.
		return new RbArtifact(f, "ann", "Docs", false, null);
	}

	@Test
	public void recycledFilesAreListedBySizeNameAndPath() throws Exception {
		// The sizes are 10, 300 and 50 bytes and all differ, so no ordering depends on ties or on
		// the list's earlier order.
		RbArtifact small = recycled("b.txt", 10);
		RbArtifact big = recycled("C.txt", 300);
		RbArtifact middle = recycled("a.txt", 50);
		List<RbArtifact> items = new ArrayList<RbArtifact>(List.of(small, big, middle));

		Collections.sort(items, new FileSizeDescComparator());
		assertEquals(List.of(big, middle, small), items);
		Collections.sort(items, new FileSizeComparator());
		assertEquals(List.of(small, middle, big), items);
		Collections.sort(items, new NameAscendingComparator());
		// By name the order is a.txt, b.txt, C.txt, so the capital C does not sort first as it
		// would by raw character codes.
		assertEquals(List.of(middle, small, big), items);
		Collections.sort(items, new FullPathDescComparator());
		// By full path, descending, the expected order is b, a, C, which matches a case-sensitive
		// descending order of the names.
		assertEquals(List.of(small, middle, big), items);
	}
}
