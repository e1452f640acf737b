/*
 * Orders artifacts by ascending original file size; FileSizeDescComparator gives the reverse
 * order.
 */
package com.velronia.wefmanager.recycler;

import java.util.Comparator;

public class FileSizeComparator implements Comparator<RbArtifact> {

	@Override
	public int compare(RbArtifact o1, RbArtifact o2) {
		return Long.compare(o1.fileSize, o2.fileSize);
	}
}
