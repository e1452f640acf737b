/*
 * Orders file records by size, smallest first; Long.compare cannot overflow as subtraction could.
 */
package com.velronia.wefmanager.recycle;

import java.util.Comparator;

public class SizeAscendingComparator implements Comparator<FileRecord> {
	@Override
	public int compare(FileRecord fc1, FileRecord fc2) {
		return Long.compare(fc1.size, fc2.size);
	}
}
