/*
 * Enumerates the serialized keys or values of a FileBackedMap by walking its key or value
 * directory tree depth first, with one listing and one cursor per depth level. hasMoreElements
 * looks at the next file without moving past it, while nextElement moves past it and deserializes
 * it through the map's readObject; any IOException becomes false or null.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

class FileEnumerator<E> implements Enumeration<E> {

	@Override
	public boolean hasMoreElements() {
		try {
			return (nextFile((mode == 0) ? backingMap.keyDir : backingMap.valueDir, 0, true) != null);
		} catch (IOException ignored) {
			return false;
		}
	}

	@Override
	public E nextElement() {
		File keyFile;
		try {
			keyFile = nextFile((mode == 0) ? backingMap.keyDir : backingMap.valueDir, 0, false);
		} catch (IOException e) {
			return null;
		}
		
		if (keyFile == null)
			return null;

		try {
			return (E) backingMap.readObject(keyFile);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Every cursor starts at -1, meaning that level's directory has not been listed yet; mode 0
	 * selects the key tree and any other mode selects the value tree.
	 */
	FileEnumerator(FileBackedMap map, int mode) {
		super();
		backingMap = map;
		positions = new int[FileBackedMap.DIR_DEPTH];
		listings = new File[FileBackedMap.DIR_DEPTH][];
		for (int loop = 0; loop < FileBackedMap.DIR_DEPTH; loop++)
			positions[loop] = -1;

		this.mode = mode;
		map.ensureInitialized();
	}

	private File nextFile(File dir, int depthIndex, boolean getNext)
			throws IOException {
		// Returns the next file below dir, or null when the end is reached.
		// When getNext is true the position is not advanced, so a following
		// nextElement returns the same file.

		File nextFile = null;

		if (positions[depthIndex] == -1) {		
			listings[depthIndex] = dir.listFiles();
			positions[depthIndex] = 0;
		}
		// At the end of a listing the cursor is reset to -1, so the directory is listed again if
		// it is visited later, and the null return tells the calling level to move on.
		if (positions[depthIndex] == listings[depthIndex].length) {
			positions[depthIndex] = -1;
			return (null); // End
		}

		nextFile = listings[depthIndex][positions[depthIndex]];

		// A directory's cursor stays put while its subtree keeps yielding files, so the next call
		// goes back into the same directory and resumes from the deeper cursor; this level
		// advances only when the subtree returns null.
		if (nextFile.isDirectory())

			// If a directory, execute nextFile() on them
			while ((nextFile = nextFile(nextFile, depthIndex + 1, getNext)) == null) {
				positions[depthIndex]++;
				if (positions[depthIndex] == listings[depthIndex].length) {
					positions[depthIndex] = -1;
					return (null); // End
				}
				nextFile = listings[depthIndex][positions[depthIndex]];
			}
		else if (!getNext) {
			positions[depthIndex]++;
		}

		return (nextFile);
	}

	final FileBackedMap backingMap;
	int[] positions;
	int mode;
	File[][] listings;
}
