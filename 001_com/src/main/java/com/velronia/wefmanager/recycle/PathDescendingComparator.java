/*
 * Orders file records by path in reverse lexicographic order, by swapping compareTo's arguments.
 */
package com.velronia.wefmanager.recycle;

import java.util.Comparator;

public class PathDescendingComparator implements Comparator<FileRecord> {
	@Override
	public int compare(FileRecord fc1, FileRecord fc2) {
		return fc2.path.compareTo(fc1.path);
	}
}
