/*
 * Orders file records newest deletion first, by comparing deletedTime with the arguments swapped.
 */
package com.velronia.wefmanager.recycle;

import java.util.Comparator;

public class DeletedTimeDescendingComparator implements Comparator<FileRecord> {
	@Override
	public int compare(FileRecord fc1, FileRecord fc2) {
		return Long.compare(fc2.deletedTime, fc1.deletedTime);
	}
}
