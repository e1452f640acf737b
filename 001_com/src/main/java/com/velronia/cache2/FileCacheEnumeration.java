package com.velronia.cache2;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Defines a way to walk through an open FileCache instance fetching keys or values.
 */
class FileCacheEnumeration<E> implements Enumeration<E> {
	final FileCache cache;
	final static int KEYS_MODE = 0;
	final static int VALUES_MODE = 1;
	int mode;
	int[] positions;
	File[][] dirListings;
	FileCacheEnumeration(FileCache cache, int mode) {
		this.cache = cache;
		dirListings = new File[FileCache.BUCKET_DEPTH][]; // depends on the nesting level of directories
		positions = new int[FileCache.BUCKET_DEPTH];
		this.mode = mode;
		for(int i=0; i<FileCache.BUCKET_DEPTH; i++) {
			positions[i] = FileCache.NO_SLOT; // the listing of this level has not been read yet
		}
		cache.init();
	}
	
	@Override
	public E nextElement() {
		File thisFile;;
		try {
			// next element advances to the next file
			thisFile = nextFile((mode==KEYS_MODE?cache.keyDir:cache.valueDir), FileCache.ZERO, false);
		} catch (IOException ex) {
			return null;
		}
		if (thisFile==null) {
			return null;
		} else {
			try {
				if (mode==KEYS_MODE) {
					return (E)cache.readObject(thisFile);
				} else {
					return (E)cache.readObject(thisFile); // no implicit setting of position
				}
			} catch (IOException ex2) {
				return null;
			}
		}
	}

	@Override
	public boolean hasMoreElements() {
		File thisFile;;
		try {
			thisFile = nextFile((mode==KEYS_MODE?cache.keyDir:cache.valueDir), FileCache.ZERO, true);
		} catch (IOException ex) {
			return false;
		}
		if (thisFile==null) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Get a list of files in the directory designated by {@code dir} and return a
	 * file corresponding to the current position.
	 * @param dir directory level for this query
	 * @param hierarchyLevel use to determine whether we are at the bottom of the
	 * file hierarchy
	 * @param noIncrement if true, the method does not move the position 
	 * @return the File corresponding to the current position
	 * @throws IOException
	 */
	private File nextFile(File dir, int hierarchyLevel, boolean noIncrement) throws IOException {
		if (positions[hierarchyLevel]==FileCache.NO_SLOT) {
			// this will happen on the very first invocation for each level
			dirListings[hierarchyLevel] = dir.listFiles();
			positions[hierarchyLevel] = FileCache.ZERO;
		}
		if (positions[hierarchyLevel]==dirListings[hierarchyLevel].length) {
			positions[hierarchyLevel]=FileCache.NO_SLOT;
			return null;
		} else {
			File currentFile = dirListings[hierarchyLevel][positions[hierarchyLevel]];
			File fileToHandle = null;
			if (currentFile.isDirectory()) {
				// descend into the subdirectory
				fileToHandle = null;
				while((fileToHandle=nextFile(currentFile, hierarchyLevel+FileCache.ONE, noIncrement))==null) {
					// the subdirectory is exhausted: move on to the next entry at this level
					positions[hierarchyLevel]++;
					if (positions[hierarchyLevel]==dirListings[hierarchyLevel].length) {
						// restart at beginning and indicate "end-of-queue" condition
						positions[hierarchyLevel]=FileCache.NO_SLOT; 
						return null;
					} else {
						currentFile=dirListings[hierarchyLevel][positions[hierarchyLevel]];
					}
				}
				return fileToHandle;
			} else {
				// when we are in peek mode, we don't increment positions 
				if (!noIncrement) {
					positions[hierarchyLevel]++;
				}
				return currentFile;			
			}
		}
	}

}
